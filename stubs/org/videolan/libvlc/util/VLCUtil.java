// Stand-in for libVLC's VLCUtil: machine specs from the JVM (processor count only).
package org.videolan.libvlc.util;

public class VLCUtil {
    public static class MachineSpecs {
        public boolean hasArmV6, hasArmV7, hasMips;
        public float frequency, bogoMIPS;
        public int processors;
    }

    public static MachineSpecs getMachineSpecs() {
        // Flags and frequency stay unset; libVLC reads them from /proc/cpuinfo.
        MachineSpecs specs = new MachineSpecs();
        specs.processors = Runtime.getRuntime().availableProcessors();
        return specs;
    }
}
