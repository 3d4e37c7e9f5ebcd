// Stand-in for Circle-Progress-View's TextMode (not served by any registry): what the centre text shows.
package at.grabner.circleprogress;

public enum TextMode {
    TEXT, PERCENT
}
