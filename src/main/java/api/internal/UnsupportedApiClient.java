/*
 * A GoogleApiClient whose six overridden methods all throw UnsupportedOperationException with the
 * message given at construction, so connect, disconnect, e, h, i and j each fail at once with that
 * text.
 */
package api.internal;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class UnsupportedApiClient extends GoogleApiClient {
  public final String message;

  public UnsupportedApiClient(String msg) {
    this.message = msg;
  }

  @Override
  public void connect() {
      throw new UnsupportedOperationException(this.message);
  }

  @Override
  public void disconnect() {
      throw new UnsupportedOperationException(this.message);
  }

  @Override
  public void e(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
      throw new UnsupportedOperationException(this.message);
  }

  @Override
  public boolean h() {
      throw new UnsupportedOperationException(this.message);
  }

  @Override
  public void i(GoogleApiClient.c_2 callbacks) {
      throw new UnsupportedOperationException(this.message);
  }

  @Override
  public void j(GoogleApiClient.c_2 callbacks) {
      throw new UnsupportedOperationException(this.message);
  }

}
