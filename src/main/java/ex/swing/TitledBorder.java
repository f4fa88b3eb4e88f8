package ex.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Extended TitledBorder to allow the setting of specific colors,
 * fonts, and title positions based on different kinds of borders
 * we need.
 * 
 * Types include: Primary and Secondary
 */
public class TitledBorder extends javax.swing.border.TitledBorder {
	private static final long serialVersionUID = -1L;
	
	public enum Type {
		/**
		 * Each entry holds the title colour, font, base border and title position that the
		 * TitledBorder constructor applies.
		 */
		Primary("PrimaryTitle", new Color(0x4D4E50), new Font("Arial", Font.BOLD, 16), BorderFactory.createEmptyBorder(), BELOW_TOP),
		Secondary("SecondaryTitle", new Color(0x1C459D), new Font("Arial", Font.BOLD, 12), BorderFactory.createLineBorder(new Color(0xD1D2D4)), ABOVE_TOP);
		
		private String string;
		
		public Color color;
		public Font font;
		public Border border;
		public int position;
		
		Type(String string, Color color, Font font, Border border, int position) {
			this.string = string;
			this.color = color;
			this.font = font;
			this.border = border;
			this.position = position;
		}
		
		@Override
		public String toString() {
			return string;
		}
	}
	
	/**
	 * Constructs a TitledBorder with the specified string and type,
	 * also sets the specific Title color, Title font, and Title
	 * position based on the Type specified
	 * @param string title of border
	 * @param type type of border
	 */
	public TitledBorder(String string, Type type) {
		// Every border of a given Type uses the same shared Border instance that is stored in the
		// enum.
		super(type.border, string);
		setTitlePosition(type.position);
		setTitleColor(type.color);
		setTitleFont(type.font);
	}
	
	/**
	 * Constructs a TitledBorder with the specified string,
	 * also sets the specific Title color, Title font, and Title
	 * position based on the Primary Type
	 * @param string title of border
	 */
	public TitledBorder(String string) {
		this(string, Type.Primary);
	}
}
