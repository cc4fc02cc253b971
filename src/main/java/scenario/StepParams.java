package scenario;

import java.util.HashMap;

import com.cyrotia.mtg.model.mobile.contact.FrmParam;

/**
 * One step of a connection scenario: the form fields it sends, each field with its values and
 * format.
 */
public class StepParams {

	public static enum StepKind {
		REQUEST, REQSMS, WAITSMS
	}

	private HashMap<String, FrmParam> fields;

	public HashMap<String, FrmParam> getFields() {
		return fields;
	}
}
