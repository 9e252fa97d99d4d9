/*
 * Mutable pair of string values, code and level, which start as "00" and "-1" until set.
 */
package smartlink.appliance;

public class CodeLevel {
	private String code = "00";
	private String level = "-1";
	
	public String getCode() {
		return code;
	}

	public String getLevel() {
		return level;
	}

	public void setCode(String string) {
		this.code = string;
	}

	public void setLevel(String string) {
		this.level = string;
	}

}
