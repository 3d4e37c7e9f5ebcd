// Stand-in for the Facebook SDK's GraphResponse (not served by any registry).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
