/*
 * Wraps an Apache HttpClient that is built when the service starts, and hands every request, close
 * and legacy accessor call to it. The injected connection manager and the two timeouts are read
 * only in doStartService, so changes made after start have no effect until the next start.
 * doStartService must run before any execute or close call, and doStopService closes and drops the
 * inner client.
 */
package com.drasatia.httpcomponents;

import com.drasatia.nursery.Inject;

import java.io.IOException;

import neo.nursery.NurseryService;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpClient extends CloseableHttpClient implements NurseryService {
  private CloseableHttpClient mHttpClient;

  @Inject
  private HttpClientConnectionManager mConnectionManager;

  @Inject
  private int mConnectionTimeout;

  @Inject
  private int mSocketTimeout;

  @Override
  public void doStartService() throws Exception {
    HttpClientBuilder clientBuilder = HttpClientBuilder.create();
    // When no manager is injected, the builder creates its own pooled manager.
    if (mConnectionManager != null) {
      clientBuilder.setConnectionManager(mConnectionManager);
    }
    clientBuilder.setDefaultRequestConfig(
        createRequestConfigBuilder().build());
    mHttpClient = clientBuilder.build();
  }

  @Override
  public void doStopService() throws Exception {
    mHttpClient.close();
    // Cleared so that a later doStartService builds a new client rather than reusing a closed one.
    mHttpClient = null;
  }

  /**
   * Subclasses may override this to add settings. The builder it returns is built once, in
   * doStartService.
   */
  protected RequestConfig.Builder createRequestConfigBuilder() {
    RequestConfig.Builder builder = RequestConfig.custom();
    // Only positive values are applied, so zero or a negative value keeps the library default. For
    // example, 5000 sets a 5000 ms connect timeout.
    if (mConnectionTimeout > 0) {
      builder.setConnectTimeout(mConnectionTimeout);
    }
    if (mSocketTimeout > 0) {
      builder.setSocketTimeout(mSocketTimeout);
    }
    return builder;
  }

  @Override
  protected CloseableHttpResponse doExecute(
      HttpHost pHttpHost, HttpRequest pHttpRequest, HttpContext pHttpContext)
      throws IOException, ClientProtocolException {
    // The execute overloads inherited from CloseableHttpClient end up here.
    return mHttpClient.execute(pHttpHost, pHttpRequest, pHttpContext);
  }

  @Override
  public void close() throws IOException {
    mHttpClient.close();
  }

  @Override
  public HttpParams getParams() {
    return mHttpClient.getParams();
  }

  @Override
  public ClientConnectionManager getConnectionManager() {
    return mHttpClient.getConnectionManager();
  }
}
