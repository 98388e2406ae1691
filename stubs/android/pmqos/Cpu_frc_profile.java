/* Stand-in for the device's PM QoS node cpu_frc_profile; see Pmqos. */
package android.pmqos;

public class Cpu_frc_profile extends Pmqos {
}
