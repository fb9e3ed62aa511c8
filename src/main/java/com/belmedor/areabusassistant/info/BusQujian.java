/*
 * Serializable pairing of a main line with its section line, each given by number and name.
 */
package com.belmedor.areabusassistant.info;

import java.io.Serializable;

public class BusQujian implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String mainLineNo;
	
	public String sectionLineNo;
	
	public String mainLineName;
	
	public String sectionLineName;
}
