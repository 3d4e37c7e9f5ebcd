// Stand-in for Circle-Progress-View's Direction (not served by any registry): the way the bar grows.
package at.grabner.circleprogress;

public enum Direction {
    CW, CCW
}
