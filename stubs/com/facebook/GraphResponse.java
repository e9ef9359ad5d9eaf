/*
 * Stand-in for the Facebook SDK GraphResponse: the answer to a Graph request, which here never
 * carries data (there is no Facebook service).
 */
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }
}
