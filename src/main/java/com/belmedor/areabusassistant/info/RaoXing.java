/*
 * Plain holder for line_no, is_up_down, off_line_string, start and end label numbers and
 * off_bus_type. Its snake_case getters and setters store and return values unchanged.
 */
package com.belmedor.areabusassistant.info;

public class RaoXing {

	private String line_no;
	private Integer is_up_down;
	private String off_line_string;

	/**
	 * Both label numbers are boxed, so they read null until set and throw if unboxed before then;
	 * the same holds for is_up_down.
	 */
	private Integer start_label_no;
	private Integer end_label_no;

	private String off_bus_type;

	public String getLine_no() {
		return line_no;
	}

	public void setLine_no(String line_no) {
		this.line_no = line_no;
	}

	public Integer getIs_up_down() {
		return is_up_down;
	}


	public void setIs_up_down(Integer is_up_down) {
		this.is_up_down = is_up_down;
	}


	public String getOff_line_string() {
		return off_line_string;
	}


	public void setOff_line_string(String off_line_string) {
		this.off_line_string = off_line_string;
	}


	public Integer getStart_label_no() {
		return start_label_no;
	}


	public void setStart_label_no(Integer start_label_no) {
		this.start_label_no = start_label_no;
	}


	public Integer getEnd_label_no() {
		return end_label_no;
	}


	public void setEnd_label_no(Integer end_label_no) {
		this.end_label_no = end_label_no;
	}


	public String getOff_bus_type() {
		return off_bus_type;
	}


	public void setOff_bus_type(String off_bus_type) {
		this.off_bus_type = off_bus_type;
	}

	

}
