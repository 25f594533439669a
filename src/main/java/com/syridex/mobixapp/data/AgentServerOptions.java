/*
 * Holds the connection and identification settings for talking to a server. Four codes go out in
 * an init request, while the FTP host, port, login, password and time period are plain fields that
 * neither XML method writes. toXmlString serializes only the annotated fields through Simple XML,
 * whereas toInitRequestFormat builds its own fixed request text by hand.
 */
package com.syridex.mobixapp.data;

import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Element(name = "InitRequest")
public class AgentServerOptions {

	@Element(name = "LicenseCode")
	public String licenseCode = "";

	@Element(name = "DbCode")
	private String dbCode = "someDbCode";

	@Element(name = "DeviceCode")
	public String deviceCode = "someDeviceCode";

	@Element(name = "AgentCode")
	public String agentCode;
	
	public String ftpHost;
	public String ftpPort;
	public String userLogin;
	public String userPassword;
	public String timePeriod;




	
	public AgentServerOptions() { }
	
	/**
	 * pref must not be null: the instanceof test is false for null, and the first assignment after
	 * the block then throws NullPointerException.
	 */
	public AgentServerOptions(AgentServerOptions pref) {
		if(pref instanceof AgentServerOptions) {
			AgentServerOptions agpref = (AgentServerOptions) pref;
				this.licenseCode = agpref.licenseCode;
				this.agentCode = agpref.agentCode;
				this.dbCode = agpref.dbCode;
				this.deviceCode = agpref.deviceCode;
		}
		this.ftpHost = pref.ftpHost;
		this.ftpPort = pref.ftpPort;
		this.userLogin = pref.userLogin;
		this.userPassword = pref.userPassword;
		this.timePeriod = pref.timePeriod;
	
	}
	
	public String toXmlString() {
		StringWriter writer = new StringWriter();
		Serializer ser = new Persister();
		try {
			ser.write(this, writer);
		} catch (Exception e) {
		}
		return writer.toString();
	}
	
	/**
	 * Values are appended without escaping, and a null field such as an unset agentCode appears as
	 * the literal text null, e.g. <AgentCode>null</AgentCode>.
	 */
	public String toInitRequestFormat() {
		StringBuffer request = new StringBuffer();
		request.append("<Request>\n");
		request.append("<LicenseCode>");
		request.append(this.licenseCode);
		request.append("</LicenseCode>\n");
		request.append("<DbCode>");
		request.append(this.dbCode);
		request.append("</DbCode>\n");
		request.append("<AgentCode>");
		request.append(this.agentCode);
		request.append("</AgentCode>\n");
		request.append("<DeviceCode>");
		request.append(this.deviceCode);
		request.append("</DeviceCode>\n");
		request.append("</Request>\n");
		return request.toString(); 
	}
	
	public String toString() {
		String str ="licenseCode == " + licenseCode + 
					"\ndbCode == " + dbCode + 
					"\nagentCode == " + agentCode +  
					"\ndeviceCode == " + deviceCode + 
					"\nftpHost == " + ftpHost +
					"\nftpPort == " + ftpPort +
					"\nuserLogin == " + userLogin + 
					"\nuserPassword == " + userPassword + 
					"\ntimePeriod == " + timePeriod;
						
		return str;
	}
	
	
	/**
	 * Package-private, so only classes in this package can replace the preset codes.
	 */
	void setDbCode(String databaseCode) {
		dbCode = databaseCode;
	}
	
	void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
	
}
