// Stand-in for CWAC-Pager's PageDescriptor (not served by any registry): the app only declares a list of
// them, so the type has no members.
package com.commonsware.cwac.pager;

public interface PageDescriptor {
}
