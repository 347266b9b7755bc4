/*
 * Plain holder for an app's identifier, its URL and its icon URL.
 */
package com.zenlevio.imuscle.data;

public class App {
    public String identifier;
    public String url;
    public String iconURL;
}
