/*
 * Wraps a Moshi instance to write any object as JSON to an output stream and read a typed object
 * back from an input stream, each through an Okio buffer. Moshi data errors are rethrown as
 * IOException, and a null read result as EOFException. Neither method closes the stream it is
 * given.
 */
package com.criteo.publisher.json;

import androidx.annotation.NonNull;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;

public class JsonSerializer {

  @NonNull
  private final Moshi moshi;

  public JsonSerializer(@NonNull Moshi moshi) {
    this.moshi = moshi;
  }

  /**
   * @throws IOException if any Moshi exception is thrown.
   */
  public <T> void writeJson(@NonNull T payload, @NonNull OutputStream outputStream) throws IOException {
    try {
      BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputStream));

      JsonAdapter adapter;
      // A list's element type is erased at runtime, so lists use the raw List adapter instead of
      // an adapter for their concrete class.
      if (payload instanceof List) {
        adapter = moshi.adapter(List.class);
      } else {
        adapter = moshi.adapter(payload.getClass());
      }

      //noinspection unchecked
      adapter.toJson(bufferedSink, payload);
      // The flush pushes buffered bytes into the stream; without it the output could stay in the
      // buffer.
      bufferedSink.flush();
    } catch (JsonDataException e) {
      throw new IOException(e);
    }
  }

  /**
   * @throws IOException if any Moshi exception is thrown.
   */
  @NonNull
  public <T> T readJson(@NonNull Class<T> clazz, @NonNull InputStream inputStream) throws IOException {
    T itemList;
    try {
      itemList = moshi.adapter(clazz).fromJson(Okio.buffer(Okio.source(inputStream)));
    } catch (JsonDataException e) {
      throw new IOException(e);
    }

    // Moshi returns null for a JSON null document; it is reported here as EOFException, so callers
    // never get null back.
    if (itemList == null) {
      throw new EOFException();
    }

    return itemList;
  }
}
