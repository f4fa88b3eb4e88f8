package ex.swing;

import java.util.EventListener;
import java.util.HashMap;

import javax.swing.text.html.FormSubmitEvent;

/**
 * Receives an HTML form's submission with its decoded fields.
 */
public interface FormSubmitListener extends EventListener {

	/**
	 * A field named twice keeps only one value, since the map holds one entry per name.
	 */
	public void formSubmit(FormSubmitEvent e, HashMap<String, String> args);
}
