/*
 * Runs the app's Capacitor web content using BridgeActivity's default behavior, with nothing
 * overridden.
 */
package win.karatel.vanishgram;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
