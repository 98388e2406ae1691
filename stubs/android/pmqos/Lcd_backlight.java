/* Stand-in for the device's PM QoS node lcd_backlight; see Pmqos. */
package android.pmqos;

public class Lcd_backlight extends Pmqos {
}
