/*
 * Streams raw PCM bytes into a file behind a 44-byte RIFF/WAVE header. The constructor empties the
 * file and writes a header with zero sizes. write() appends data and counts its bytes. close()
 * seeks back to offset 0 and rewrites the header with the final counts before closing, so until
 * close() runs the header still holds zero sizes.
 */
package ru.ralroza.app.rec;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Пишет PCM в WAV-файл: 44-байтный заголовок RIFF/WAVE, затем данные. Размеры в заголовке
 * проставляются при close().
 */
public class WavWriter {

  private static final int HEADER_SIZE = 44;

  private final RandomAccessFile file;
  private final int sampleRate;
  private final int channels;
  private final int bitsPerSample;
  private long dataBytes = 0;

  public WavWriter(File f, int sampleRate, int channels, int bitsPerSample) throws IOException {
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.bitsPerSample = bitsPerSample;
    file = new RandomAccessFile(f, "rw");
    // Truncating first means a shorter recording leaves no stale bytes from an older file at the
    // same path.
    file.setLength(0);
    file.write(header());
  }

  public synchronized void write(byte[] data, int len) throws IOException {
    file.write(data, 0, len);
    dataBytes += len;
  }

  public double getDurationSec() {
    // Bytes per second is rate times block size: at 16 kHz, mono, 16-bit that is 32000, so 320000
    // data bytes give 10.0 seconds.
    return dataBytes / (double) (sampleRate * channels * bitsPerSample / 8);
  }

  public synchronized void close() {
    try {
      file.seek(0);
      file.write(header());
      file.close();
    } catch (IOException e) {
      Log.w("BgRec", "wav close failed: " + e.getMessage());
    }
  }

  private byte[] header() {
    int blockAlign = channels * bitsPerSample / 8;
    // The RIFF size counts everything after its own 8 bytes, which is 36 plus the data length;
    // both sizes are cast to int.
    return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".getBytes()).putInt((int) (HEADER_SIZE - 8 + dataBytes)).put("WAVE".getBytes())
        .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
        .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign)
        .putShort((short) bitsPerSample)
        .put("data".getBytes()).putInt((int) dataBytes)
        .array();
  }
}
