/*
 * Declares a callback that takes a nested chain object and returns an OkHttp Response, possibly
 * throwing IOException.
 */
package d;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public interface a0 {
  Response a(a_2 chain) throws IOException;
  
  public static interface a_2 {
    int a();
    
    Response b(Request request) throws IOException;
    
    Request c();
    
    int d();
    
    int e();
  }
}
