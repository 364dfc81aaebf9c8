/*
 * Holds one place as four strings (name, address, latitude, longitude), set by the constructor and
 * read back through getters, with no setters.
 */
package com.td.lib;

public class position
{
	private String name="";
	private String address="";
	private String latitudeString="";
	private String lontitudeString="";
	public position(String name,String address,String latitudeString,String lontitudeString)
	{
		this.name=name;
		this.address=address;
		this.latitudeString=latitudeString;
		this.lontitudeString=lontitudeString;
	}
	public String getname()
	{
		return this.name;
	}
	public String getaddress()
	{
		return this.address;
	}
	public String getlatitude()
	{
		return this.latitudeString;
	}
	public String getlontitude()
	{
		return this.lontitudeString;
	}
}
