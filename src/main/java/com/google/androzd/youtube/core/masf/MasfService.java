package com.google.androzd.youtube.core.masf;

import com.google.androzd.youtube.googlemobile.masf.protocol.Request;

/**
 * Context-independent interface to the underlying MAS framework.
 */
public interface MasfService {

  /**
   * Submits a request.
   *
   * @param request the request to submit
   * @param waitForNetwork true to wait for the network to be resumed, false to execute immediately
   */
  public void submitRequest(Request request, boolean waitForNetwork);

}
