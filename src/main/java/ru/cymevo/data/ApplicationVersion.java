/*
 * Plain pair of version number and name strings, with a copy constructor that takes both fields
 * from another instance.
 */
package ru.cymevo.data;

public class ApplicationVersion {
    public String version_number;
    public String version_name;
    
    public ApplicationVersion() {
    }
    public ApplicationVersion(String version_number_, String version_name_) {
    	version_number = version_number_;
    	version_name = version_name_;
    }
    public ApplicationVersion(ApplicationVersion o) {
    	version_number = o.version_number;
    	version_name = o.version_name;
    }
}
