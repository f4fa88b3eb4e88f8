/*
 * Describes one numbered instrument slot by index, optional Type and optional model string, giving
 * it a readable label and value equality on index and type.
 */
package ex;

import java.util.Objects;

public class Slot {

	public final static int MAX = 256;

	private int index;
	private Type type = null;
	private String model = null;

	Slot(int index, Type type, String model) {
		this.index = index;
		this.type = type;
		this.model = model;
	}

	public int getIndex() {
		return this.index;
	}

	public Type getType() {
		return this.type;
	}

	public String getModel() {
		return this.model;
	}

	@Override
	public String toString() {
		// Builds labels such as index 3, type DMM and model "A1" giving "Slot 3 DMM: A1"; a null
		// type together with a null or empty model reduces it to "Slot 3".
		String s = "Slot " + this.index;
		if (this.type != null) {
			s += " " + this.type.toString();
		}
		if ((this.model != null) && !this.model.isEmpty()) {
			s += ": " + this.model;
		}
		return s;
	}
	
	/**
	 * Equality uses index and type only, so the model does not matter; hashCode matches it.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof Slot) {
			Slot slot = (Slot) object;			
			return slot.index == this.index && slot.type == this.type;
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.index, this.type);
	}

	public static enum Type {
		Unknown,
      DMM,
      Switch,
      Comparator,
      DIO,
      LxiSync,
      Fgen,
      VarRes,
      Multifunction,
      RTDSimulator,
		Breadboard,
	}

}
