/*
 * Fills a Help form with three titled text sections, control, FAQ and update, all taken from one
 * HelpContent instance and separated by its ln item.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class HelpForm extends Form{

  
	/**
     * Create a form with help information.
     */	
	public HelpForm() {super("Help");
		final HelpContent h = new HelpContent();		
		this.append(new StringItem(h.control, h.controlText));		
		this.append(h.ln);
		this.append(new StringItem(h.faq, h.faqText));
		this.append(h.ln);
		this.append(new StringItem(h.update, h.updateText));
		
	}
}
