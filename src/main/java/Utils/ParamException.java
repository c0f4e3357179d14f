/*
 * Reports an invalid parameter value, building the message from the parameter's name and value and
 * keeping both for later reading.
 */
package Utils;

/**
 * Exception class for invalid parameters
 */

public class ParamException extends DinecException {

	private String name, value, comment;

        /**
         * Leaves name, value and comment null.
         */
        public ParamException(String strMessage) {
            super(strMessage);
        }

        public ParamException(String strName, String strValue) {
		super("Invalid value '" + strValue + "' for parameter '"
				+ strName + "'.");
		this.name = strName;
		this.value = strValue;
		this.comment = "";
	}

	/**
	 * strMessage is appended directly after the final period, and strView goes to the parent
	 * constructor.
	 */
	public ParamException(String strName, String strValue,
			String strMessage, String strView) {
		super("Invalid value '" + strValue + "' for parameter '"
				+ strName + "'." + strMessage, strView);
		this.name = strName;
		this.value = strValue;
		this.comment = strMessage;
	}
	
	public String getName() {
		return this.name;
	}

	public String getValue() {
		return value == null ? "" : value;
	}

	public String getComment() {
		return this.comment;
	}
}
