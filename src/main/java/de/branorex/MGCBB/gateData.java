/*
 * Holds a gateway's name, hardware ID, write-permission and reachability flags.
 */
package de.branorex.MGCBB;

public class gateData {

	public String name;
	public String hardwareID;
	public boolean schreibFreigabe = false;
	public boolean erreichbar = false;

}
