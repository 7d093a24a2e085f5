// Stand-in for outside code: the integration server client's older pipeline type.
package com.wm.util;

/**
 * An empty input pipeline; the project passes it only as (Values) null to pick an overload of
 * Context.invoke.
 */
public class Values {
}
