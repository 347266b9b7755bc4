/*
 * Plain holder pairing a numeric identifier with start and end times.
 */
package com.zenlevio.imuscle.data;

import java.util.Date;

public class Attempt {
    public Integer identifier;
    public Date startTime;
    public Date endTime;
}
