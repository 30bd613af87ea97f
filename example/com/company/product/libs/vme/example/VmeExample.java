/*
 * Command-line use of VmeService: the constructor logs in with the host, port, user name and
 * password given as arguments. The try-with-resources block then prints one line each for the
 * version, the zones, all servers and all instances. It closes the service even when a listing
 * throws, and a failed login exits with status 1 before anything is listed.
 */
package com.company.product.libs.vme.example;

import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.ZoneDto;
import com.company.product.libs.vme.service.VmeService;

/**
 * Example of the library's use: logs in to a manager, prints its version, zones, servers and
 * instances, and closes the service. Arguments: host port username password.
 */
public class VmeExample {

    public static void main(String[] args) throws Exception {
        VmeService service;
        try {
            // A port that is not a number or a missing argument also throws here, so it lands in
            // the catch and is reported as a login failure.
            service = new VmeService(args[0], Integer.valueOf(args[1]), args[2], args[3], null);
        } catch (Exception e) {
            System.err.println("Login failed: " + e.getMessage());
            System.exit(1);
            // Never reached after System.exit, but Java's definite-assignment rule needs it so
            // that service counts as assigned below.
            return;
        }
        try (service) {
            System.out.println("Appliance version: " + service.getApplianceVersion());
            for (ZoneDto zone : service.listZones().getZones()) {
                System.out.println("Zone " + zone.getId() + ": " + zone.getName());
            }
            for (ServerDto server : service.listAllServers(null)) {
                System.out.println("Server " + server.getId() + ": " + server.getName() + ", power " + server.getPowerState());
            }
            for (InstanceDto instance : service.listAllInstances(null)) {
                System.out.println("Instance " + instance.getId() + ": " + instance.getName() + ", status " + instance.getStatus());
            }
        }
    }
}
