/*
 * Holds one command operand: a numeric id, a one-letter type, a name and a text value.
 */
package app.elnolia;

public class OperClass {
	private char type;
	private int id;
	private String name, value;
	
	public OperClass(int _id, char _type, String _name, String _value) {
		id = _id;
		type = _type;
		name = _name;
		value = _value;
	}
	
	/**
	 * Maps "I", "R" and "F" to their letters and any other string, null included, to 'T'.
	 */
	public OperClass(int _id, String _type, String _name, String _value) {
		id = _id;
		if ("I".equals(_type)) {
			type = 'I';
		} else {
			if ("R".equals(_type)) {
				type = 'R';
			} else {
				if ("F".equals(_type)) {
					type = 'F';
				} else {
					type = 'T';
				}
			}
		}
		name = _name;
		value = _value;
	}
	public int getID(){
		return id;
	}
	public char getType() {
		return type;
	}
	/**
	 * Inverse of the string constructor: any type letter other than I, R or F, such as Q, gives
	 * "T".
	 */
	public String getTypeS() {
		String type_tmp = "T";
		
		switch (type) {
		case 'I':
			type_tmp = "I";
			break;
		case 'R':
			type_tmp = "R";
			break;
		case 'F':
			type_tmp = "F";
			break;
		}
		
		return type_tmp;
	}
	/**
	 * Counts UTF-16 chars, not encoded bytes; a null value gives 0.
	 */
	public int getLength() {
		return (value==null)?0:value.length();
	}
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public void setID(int _id){
		id=_id;
	}
	public void setType(char _type) {
		type = _type;
	}
	public void setName(String _name) {
		name = _name;
	}
	public void setValue(String _value) {
		value = _value;
	}

}
