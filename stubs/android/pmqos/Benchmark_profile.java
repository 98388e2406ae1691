/* Stand-in for the device's PM QoS node benchmark_profile; see Pmqos. */
package android.pmqos;

public class Benchmark_profile extends Pmqos {
}
