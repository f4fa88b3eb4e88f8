/*
 * Attenuator control that shows a block's bit setting as a readable value and turns typed values
 * back into hex bit strings. With a non-zero step from the definition, the mapping is linear:
 * value equals bits times step plus offset, clamped to width bits. Otherwise the definition's
 * pairs act as a lookup table. Combinations not listed fall back to summing or greedily composing
 * single-bit entries. The constructor copies the definition, then lays out the bit range with
 * initAttenuator before the image and panel setup.
 */
package ex.switchx.control;

import ex.Sfp;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.Display;
import ex.util.AlphanumComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

public class ImageAttenuator extends ImagePio {
    public static final long serialVersionUID = -1;
    static private int FIELD_WIDTH = 3;
    static private String INVALID_SETTING_STRING = "-";

    protected String[] values = null;
    private double step = 0;
	private double offset = 0;
	private int width = 0;
	/**
	 * Maps the hex bit pattern, the second pair element, to its display value, the first;
	 * reverseSettings holds the same pairs the other way round.
	 */
	private Map<String, String> settings = new HashMap<String, String>();
	private Map<String, String> reverseSettings = new HashMap<String, String>();


    public ImageAttenuator(final Sfp sfpCalls, ControlPanel controlPanel,
                           final Attenuator block, AttenuatorDefinition def,
                           Constants.Scale scale, final Display display) throws IOException {
        super();
        this.sfpCalls = sfpCalls;
        this.controlPanel = controlPanel;

        String units = "";
        // Without a definition, step stays 0 and both maps stay empty, so the table path is used
        // with no entries.
        Boolean displayControls = true;
        if (def != null) {
        	step = def.step;
        	offset = def.offset;
        	width = def.width;

        	for (Vector<String> pair:def.pairs) {
        		settings.put(pair.get(1), pair.get(0));
        		reverseSettings.put(pair.get(0), pair.get(1));
        	}
        	units = def.units;
        	displayControls = def.displayControls;
        }


        initAttenuator(block);
        initImages(display, scale.doubleValue());
        initialize(block, display, scale.doubleValue(), units, displayControls);
    }


    private void initialize(Attenuator block, final Display display, double imageScale, String units, Boolean displayControls) {
        if (displayControls == false) {
            super.initializeNoControl(block, display, imageScale);
            this.getOutputField().setColumns(FIELD_WIDTH);
            this.getOutputField().setHorizontalAlignment(JTextField.CENTER);
            this.getOutputLabel().setText("Top row: Q12 to Q1    Bottom row: I12 to I1");
        } else {
            super.initialize(block, display, imageScale);

        	this.getInputPanel().setVisible(false);
		    this.getOutputLabel().setText("Setting");
		    this.getOutputSuffix().setText(units);
		    this.getOutputField().setColumns(FIELD_WIDTH);
		    this.getOutputField().setHorizontalAlignment(JTextField.RIGHT);
        }
    }


    @Override
    protected String getFormatString() {
        return null;
    }

    @Override
    protected String[] getValues() {
        // Computed once and then cached. Step mode gives three entries: the offset, a blank and
        // the top value. With step 0.5, offset 0 and width 6, the top value is 63 times 0.5, which
        // is 31.5.
        if (values == null) {

        	if (step != 0)
        	{
        		values = new String[3];
        		values[0] = Double.toString(offset);
        		values[1] = " ";
        		values[2] = Double.toString((((1<<width) - 1) * step  + offset));
        	} else {
	            values = settings.values().toArray(new String[0]);
	            Arrays.sort(values, new AlphanumComparator());
        	}
        }
        return this.values;
    }

    @Override
    protected String fixBitString(String bitString) {
    	String value = AttenuatorDefinition.normalizeSetting(bitString);

    	// No intermediate values allowed
    	if (step != 0)
    	{
    		try {
    			// The normalized text is read as hex. With step 0.5 and offset 0, "14" is 20 and
    			// shows as 10.0. Text that cannot be parsed falls through to the invalid marker.
    			return Float.toString((float)(Integer.parseInt(value, 16) * step + offset));
    		} catch (NumberFormatException e) {}

    	} else if (settings != null) {
	        String setting = settings.get(value);

	        // Allow intermediate values for attenuators
	        if (setting == null)
	        	setting = findIntermediateString(value);

	        return setting;
    	}
        return INVALID_SETTING_STRING;
    }

    @Override
    protected String fixInputString(String input) {
        if (input!=null) {
            input = input.trim();
            if (!input.isEmpty() && !input.equals(INVALID_SETTING_STRING)) {
            	if (step != 0)
	            	try {
	            		// Rounds to the nearest step, then clamps to 0 through 2^width - 1. With
	            		// step 0.5, offset 0 and width 6, input 10 gives 20, or hex "14". Input 40
	            		// gives 80, which is clamped to 63, or "3f".
	            		int loc = (int)((Double.parseDouble(input) - offset) / step  + 0.5);
	            		if (loc < 0)
	            			loc = 0;
	            		else if (loc > (1<<width) - 1)
	            			loc = (1<<width) - 1;

	            		return Integer.toHexString(loc);
	            	} catch (NumberFormatException e) {
	            		return null;
	            	}
            	else if (reverseSettings != null) {
            		String fixed = reverseSettings.get(input);
            		// Allow intermediate values for attenuators
            		if (fixed == null) {
            			fixed = findIntermediateSetting(input);
            			if (fixed == null)
            				throw new NumberFormatException("'" + input + "' is not a valid setting");
            		}
            		return fixed;
            	}
            }
        }
        return null;
    }

    /**
     * Walks the table values from largest to smallest and ORs in the hex setting of each one that
     * still fits while the remainder is positive. With entries 2.0 to 4, 1.0 to 2 and 0.5 to 1,
     * input 3 takes 4 and then 2 and returns "6". Lookups use Double.toString of each parsed key.
     */
    protected String findIntermediateSetting(String value)  {
		Integer setting = new Integer(0);

		double num = Double.parseDouble(value);

		ArrayList<Double> sortedKeys = new ArrayList<Double>();

		for (String key:reverseSettings.keySet()) {
			sortedKeys.add(Double.parseDouble(key));
		}

		Collections.sort(sortedKeys, Collections.reverseOrder());
		for (Double dbl: sortedKeys) {
			if (num >= dbl && num > 0) {
				setting = setting | Integer.parseInt(reverseSettings.get(dbl.toString()), 16);
				num -= dbl;
			}
		}
		return Integer.toHexString(setting);

	}

    /**
     * For each table bit pattern present in the setting, largest first, clears that pattern and
     * adds its display value. With entries 4 to 2, 2 to 1 and 1 to 0.5, setting "6" sums 2 and 1
     * and returns "3.0".
     */
    protected String findIntermediateString(String value)  {
		Integer setting = Integer.parseInt(value, 16);

		Double db = 0.0;

		ArrayList<Integer> sortedKeys = new ArrayList<Integer>();

		for (String key:settings.keySet()) {
			sortedKeys.add(Integer.parseInt(key, 16));
		}

		Collections.sort(sortedKeys, Collections.reverseOrder());
		for (Integer bit: sortedKeys) {
			if ((setting & bit) != 0) {
				setting = setting & ~bit;
				String db_string = settings.get(Integer.toHexString(bit));
				db += Double.parseDouble(db_string);
			}
		}
		return db.toString();
	}


    protected void initAttenuator(Attenuator block) {
        int min = -1;
        int max = -1;

        // Find the range of block bits
        for (int bit: block.bits) {
            max = Math.max(max, bit);
            min = min<0 ? bit : Math.min(min, bit);
        }

        // Determine button offset
        if (min >= 0 && max >= 0) {
            // The arrays span min through max, so absolute bit b sits at b - base. With bits 4, 5
            // and 7, count is 4 and base is 4, which leaves a slot for the gap at 6. Slots with no
            // mapping keep the value -1.
            int count = max - min + 1;
            remaps = new int[count];
            Arrays.fill(remaps, -1);
            outputButtons = new AbstractButton[count];
            inputButtons = new AbstractButton[count];
            base = min;


		    for (Map.Entry<Integer, Integer> entry: block.bitMap.entrySet()) {
		        int index = entry.getKey();
		        int remap = entry.getValue();

		        remaps[index - base] = remap;
		        // Each remap target is also recorded in the remap bit mask.
		        getRemapBitMask().set(remap);
            }

        } else {
            remaps = new int[0];
            outputButtons = new AbstractButton[0];
            inputButtons = new AbstractButton[0];
            base = 0;
        }

        invertOutput = block.invertOutput;
    }
}
