package ex.swing;

import javax.swing.JComponent;

/**
 * An invisible component that ends the current row of a {@link FlowPanel}; the panel stretches it
 * over the rest of the row.
 */
public class FlowBreak extends JComponent {
	/**
	 * A fixed value, so serialized forms keep matching as long as it is left unchanged.
	 */
	public static final long serialVersionUID = -1;

	/**
	 * Has no content of its own; the FlowPanel decides its width.
	 */
	public FlowBreak() {
		super();
	}
}
