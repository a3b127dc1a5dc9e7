package com.google.androzd.youtube.googlemobile.masf.protocol;

/**
 * A request submitted through MasfService. Nothing submits one yet.
 */
public class Request {
}
