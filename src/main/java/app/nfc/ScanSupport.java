/*
 * Static helpers for a QR scanner and an NFC tag reader. The camera path copies a luma plane out
 * of a strided buffer, stretches its contrast, and tries QR decodes over crops, downscales,
 * inversions and quarter turns; isValidPayload then accepts or rejects the text by payload type.
 * The NFC path takes the cached Android NDEF message first, then the reader's own read, and
 * finally raw Type 2 or Type 4 commands, with every failed check raised through require as a
 * MirrorIoException code. Firmware import checks the file name against the transfer mode, buffers
 * the stream under size and cancellation checks, and returns it with its SHA-256 hex and a version
 * taken from the name. Scanner counters are public static fields that describeStats and
 * recordFrameSize access under the class lock.
 */
package app.nfc;

import android.app.Activity;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Every member is static, and being abstract the class itself can't be instantiated.
 */
public abstract class ScanSupport {
  /**
   * Scanner counters reported by describeStats; scans must be non-zero before any report is
   * produced.
   */
  public static int scans;
  public static int frames;
  public static int decoded;
  public static int frameErrors;
  public static int cameraErrors;
  /**
   * Size of the most recent frame, overwritten by recordFrameSize.
   */
  public static int frameWidth;
  public static int frameHeight;
  public static boolean focusAvailable;
  public static boolean zoomAvailable;

  /**
   * Returns an empty string until a scan has been counted; after that it returns counters and the
   * last frame size but never decoded content, with wrong_step printed as a fixed 0.
   */
  public static synchronized String describeStats() {
    if (scans == 0) return "";
    return "\nPolicy QR scanner (local counters; no QR contents)\n"
        + "scans="
        + scans
        + " frames="
        + frames
        + " decoded="
        + decoded
        + " frame_errors="
        + frameErrors
        + " camera_errors="
        + cameraErrors
        + " wrong_step=0\n"
        + "frame_size="
        + frameWidth
        + "x"
        + frameHeight
        + " focus_available="
        + focusAvailable
        + " zoom_available="
        + zoomAvailable
        + "\n";
  }

  /**
   * Builds a dimensionX by dimensionY module grid by mapping each module centre (x + 0.5, y + 0.5)
   * through the perspective transform and reading the image pixel it lands on. Throws
   * NotFoundException for a non-positive dimension or for a mapped point more than one pixel
   * outside the image.
   */
  public static BitMatrix sampleGrid(
      final BitMatrix image,
      final int dimensionX,
      final int dimensionY,
      final PerspectiveTransform transform
  ) throws NotFoundException {
    if (dimensionX <= 0 || dimensionY <= 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    final var bits = new BitMatrix(dimensionX, dimensionY);
    // Holds one row's interleaved x,y pairs and is refilled for every row.
    final var points = new float[2 * dimensionX];
    for (var y = 0; y < dimensionY; y++) {
      final var max = points.length;
      final var centreY = y + 0.5f;
      for (var x = 0; x < max; x += 2) {
        // Pair index x covers module x / 2; for example, index 4 is module 2 and is sampled at
        // 2.5.
        points[x] = (x / 2) + 0.5f;
        points[x + 1] = centreY;
      }
      // Map the row's sample points through the perspective transform.
      transform.transformPoints(points);
      // Clamps from the start of the row. A point exactly one pixel outside on either axis (-1,
      // width or height) is moved onto the border, and a point farther out throws. The pass stops
      // at the first point that needed no change. The int cast truncates toward zero, so -0.9
      // becomes 0 and counts as inside.
      var outsideTop = true;
      for (int point = 0; point < max - 1 && outsideTop; point += 2) {
        final var x = (int) points[point];
        final var yInt = (int) points[point + 1];
        if (x < -1 || x > image.getWidth() || yInt < -1 || yInt > image.getHeight()) {
          throw NotFoundException.getNotFoundInstance();
        } else if (x == -1) {
          points[point] = 0.0f;
          outsideTop = true;
        } else if (x == image.getWidth()) {
          points[point] = image.getWidth() - 1;
          outsideTop = true;
        } else {
          outsideTop = false;
        }
        if (yInt == -1) {
          points[point + 1] = 0.0f;
          outsideTop = true;
        } else if (yInt == image.getHeight()) {
          points[point + 1] = image.getHeight() - 1;
          outsideTop = true;
        }
      }
      // Same clamping from the end of the row backwards, so only points near the two ends are
      // checked here and interior points go straight to sampling.
      var outsideBottom = true;
      for (var point = points.length - 2; point >= 0 && outsideBottom; point -= 2) {
        final var x = (int) points[point];
        final var yInt = (int) points[point + 1];
        if (x < -1 || x > image.getWidth() || yInt < -1 || yInt > image.getHeight()) {
          throw NotFoundException.getNotFoundInstance();
        } else if (x == -1) {
          points[point] = 0.0f;
          outsideBottom = true;
        } else if (x == image.getWidth()) {
          points[point] = image.getWidth() - 1;
          outsideBottom = true;
        } else {
          outsideBottom = false;
        }
        if (yInt == -1) {
          points[point + 1] = 0.0f;
          outsideBottom = true;
        } else if (yInt == image.getHeight()) {
          points[point + 1] = image.getHeight() - 1;
          outsideBottom = true;
        }
      }
      for (int x = 0; x < max; x += 2) {
        // An interior point that still falls outside the image raises
        // ArrayIndexOutOfBoundsException, which is reported as NotFoundException.
        try {
          if (image.get((int) points[x], (int) points[x + 1])) {
            bits.set(x / 2, y);
          }
        } catch (final ArrayIndexOutOfBoundsException ignored) {
          throw NotFoundException.getNotFoundInstance();
        }
      }
    }
    return bits;
  }

  /**
   * Copies a width by height rectangle from a strided plane (rowStride between rows, pixelStride
   * between samples) into a packed array, leaving the buffer's position untouched.
   */
  public static byte[] extractPlane(
      final ByteBuffer buffer,
      final int sourceWidth,
      final int sourceHeight,
      final int rowStride,
      final int pixelStride,
      final int left,
      final int top,
      final int width,
      final int height
  ) {
    // Checks run in long so sums can't wrap. The last byte sampled must lie below remaining; for
    // example, left 10, top 5, width 100, height 50, pixelStride 2 and rowStride 1280 give 109*2 +
    // 54*1280 = 69338, so remaining must exceed that.
    if (
        buffer == null
            || sourceWidth <= 0
            || sourceHeight <= 0
            || rowStride <= 0
            || pixelStride <= 0
            || left < 0
            || top < 0
            || width <= 0
            || height <= 0
            || left + (long) width > sourceWidth
            || top + (long) height > sourceHeight
            || (sourceWidth - 1L) * pixelStride + 1L > rowStride
            || (left + width - 1L) * pixelStride + (top + height - 1L) * rowStride >= buffer.remaining()
            || (long) width * height > Integer.MAX_VALUE
    ) {
      throw new IllegalArgumentException("CAMERA_PLANE");
    }
    // The duplicate has its own position, and the reads below use absolute indexes from the
    // buffer's current position.
    final var source = buffer.duplicate();
    final var base = source.position();
    final var result = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        result[y * width + x] = source.get(base + (top + y) * rowStride + (left + x) * pixelStride);
      }
    }
    return result;
  }

  /**
   * Stretches contrast in place, ignoring about the darkest and brightest one percent of pixels.
   */
  public static void normalizeLuma(final byte[] pixels) {
    final var histogram = new int[256];
    for (final var pixel : pixels) {
      histogram[pixel & 0xFF]++;
    }
    // At least one pixel per tail; 10000 pixels give a tail of 100.
    final var tail = Math.max(1, pixels.length / 100);
    var lower = 0;
    var seen = 0;
    // lower advances while the cumulative count from black stays within the tail, and stops at 254
    // at most.
    while (lower < 254 && (seen += histogram[lower]) <= tail) {
      lower++;
    }
    var upper = 255;
    seen = 0;
    // upper descends the same way from white but never passes lower.
    while (upper > lower && (seen += histogram[upper]) <= tail) {
      upper--;
    }
    final var range = upper - lower;
    // A spread below 8 levels is left untouched, which also rules out dividing by zero.
    if (range < 8) {
      return;
    }
    for (int index = 0; index < pixels.length; index++) {
      // With lower 40 and upper 200, pixel 120 becomes 80*255/160 = 127; values outside the range
      // clamp to 0 or 255.
      final var normalized = ((pixels[index] & 0xFF) - lower) * 255 / range;
      pixels[index] = (byte) Math.max(0, Math.min(255, normalized));
    }
    Arrays.fill(histogram, 0);
  }

  /**
   * Types handled by the general path of isValidPayload; local-policy-compare is checked
   * separately.
   */
  public static boolean isKnownPayloadType(final String type) {
    return Arrays.asList(
        "descriptor", "chat-key", "payment", "signed-psbt", "multisig-key", "multisig-response"
    ).contains(type);
  }

  public static boolean isValidPayload(final String type, final String data) {
    // local-policy-compare needs only non-empty text of at most 1024 UTF-8 bytes.
    if ("local-policy-compare".equals(type)) {
      return data != null && !data.isEmpty()
          && data.getBytes(StandardCharsets.UTF_8).length <= 1024;
    }
    // The 32 KiB cap counts UTF-8 bytes of the untrimmed text.
    if (!isKnownPayloadType(type) || data == null
        || data.getBytes(StandardCharsets.UTF_8).length > 32 * 1024) return false;
    final var content = data.trim();
    // Rejects blank text and any text containing an extended-private-key prefix followed by base58
    // characters. Thanks to (?s) the token can be on any line.
    if (content.isEmpty() || content.matches(
        "(?s).*\\b(?:xprv|tprv|yprv|zprv|Yprv|Zprv)[1-9A-HJ-NP-Za-km-z]+.*"
    )) {
      return false;
    }
    // chat-key must be a single extended public key with 100 to 120 base58 characters after the
    // prefix and nothing else.
    if (type.equals("chat-key")) {
      return content.matches("(?:xpub|ypub|zpub|tpub|upub|vpub)[1-9A-HJ-NP-Za-km-z]{100,120}");
    }
    // Only prefixes are checked. Because && binds tighter than ||, the JSON form needs both
    // markers.
    if (type.equals("descriptor")) {
      return content.startsWith("wpkh(") || content.startsWith("tr(")
          || content.startsWith("wsh(sortedmulti(")
          || content.startsWith("{") && content.contains("single_bip84_v1")
          && content.contains("xpub");
    }
    // Accepts, within 4096 characters, a case-insensitive payment URI scheme, a bech32-style
    // address or a base58 legacy-style address.
    if (type.equals("payment")) {
      return content.length() <= 4096 && (content.regionMatches(true, 0, "bitcoin:", 0, 8)
          || content.matches("(?i:bc1|tb1|bcrt1)[0-9a-zA-Z]{8,100}")
          || content.matches("[123mn][1-9A-HJ-NP-Za-km-z]{25,61}"));
    }
    if (type.equals("multisig-key")) {
      if (content.getBytes(StandardCharsets.UTF_8).length > 4096) return false;
      // Bracketed key origin with a 48-hardened segment in any of three hardened notations,
      // followed by an xpub or tpub.
      if (content.startsWith("[") && (content.contains("/48h/") || content.contains("/48'/")
          || content.contains("/48H/")) && (content.contains("]xpub") || content.contains("]tpub"))) {
        return true;
      }
      // Marker substrings only; the text is not parsed as JSON on this branch.
      if (content.startsWith("{") && content.contains("master_fingerprint")
          && content.contains("origin_path") && content.contains("key_expression")
          && content.contains("xpub")) {
        return true;
      }
      // Otherwise the text must be a JSON object with exactly the five listed keys, all holding
      // string values.
      try {
        final var object = new JSONObject(content);
        final var names = new HashSet<String>();
        for (final var iterator = object.keys(); iterator.hasNext();) {
          names.add(iterator.next());
        }
        final var expected = new HashSet<>(Arrays.asList("t", "net", "fp", "path", "xpub"));
        if (!names.equals(expected)) return false;
        for (final var iterator = names.iterator(); iterator.hasNext();) {
          if (object.get(iterator.next()) instanceof String) continue;
          return false;
        }
        // For example, m/48h/0h/0h/2h passes; the account index may not have leading zeros.
        return object.getString("t").equals("stdmsig_cx_v1")
            && Arrays.asList("main", "regtest").contains(object.getString("net"))
            && object.getString("fp").matches("[0-9a-fA-F]{8}")
            && object.getString("path").matches(
                "m/48[hH']/[01][hH']/(?:0|[1-9][0-9]*)[hH']/2[hH']"
            )
            && object.getString("xpub").matches("(?:xpub|tpub)[1-9A-HJ-NP-Za-km-z]{100,120}");
      } catch (final Exception ignored) {
        return false;
      }
    }
    // The remaining types are standard Base64; invalid characters throw and are rejected below.
    byte[] bytes = null;
    try {
      bytes = Base64.getDecoder().decode(content);
      if (type.equals("multisig-response")) {
        // Needs at least 20 bytes and the fixed 8-byte header. Re-encoding must reproduce the
        // input exactly, which rules out non-canonical encodings.
        return bytes.length >= 20 && bytes[0] == 'C' && bytes[1] == 'V' && bytes[2] == 'X'
            && bytes[3] == 'M' && bytes[4] == 'S' && bytes[5] == '1' && bytes[6] == '\r'
            && bytes[7] == '\n'
            && Base64.getEncoder().encodeToString(bytes).equals(content);
      }
      // The signed PSBT form must start with the four letters and a 0xFF byte, and must also be
      // canonical Base64.
      return bytes.length > 5 && bytes[0] == 'p' && bytes[1] == 's' && bytes[2] == 'b'
          && bytes[3] == 't' && bytes[4] == (byte) 0xFF
          && Base64.getEncoder().encodeToString(bytes).equals(content);
    } catch (final Exception ignored) {
      return false;
    } finally {
      // Decoded bytes are zeroed whatever the result.
      if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }
  }

  /**
   * Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
   */
  public static int roundHalfUp(final float value) {
    return (int) (value + (value < 0.0f ? -0.5f : +0.5f));
  }

  /**
   * Euclidean distance, computed in double and returned as float.
   */
  public static float distance(final float x1, final float y1, final float x2, final float y2) {
    final double x = x1 - x2;
    final double y = y1 - y2;
    return (float) Math.sqrt(x * x + y * y);
  }

  public static float distanceInt(final int x1, final int y1, final int x2, final int y2) {
    final double x = x1 - x2;
    final double y = y1 - y2;
    return (float) Math.sqrt(x * x + y * y);
  }

  public static int sumAll(final int[] values) {
    var total = 0;
    for (final var value : values) total += value;
    return total;
  }

  /**
   * Computes n choose k. It multiplies from n down to just above the larger of k and n-k, and
   * between multiplications divides by 1, 2, … up to the smaller one to keep intermediates small.
   * Each division is exact, because a product of i consecutive integers is divisible by i!.
   * binomial(5,2): 5/1=5, then 5*4=20, 20/2=10.
   */
  public static int binomial(final int n, final int k) {
    var minDenominator = n - k;
    var maxDenominator = k;
    if (minDenominator > maxDenominator) {
      final var swap = minDenominator;
      minDenominator = maxDenominator;
      maxDenominator = swap;
    }
    var result = 1;
    var divisor = 1;
    for (var value = n; value > maxDenominator; value--) {
      result *= value;
      if (divisor <= minDenominator) {
        result /= divisor;
        divisor++;
      }
    }
    while (divisor <= minDenominator) {
      result /= divisor;
      divisor++;
    }
    return result;
  }

  /**
   * Returns the rank of the sizes sequence among sequences of the same length and sum whose
   * elements don't exceed total. For each position it adds the number of sequences that share the
   * earlier elements but have a smaller value at this position.
   */
  public static int countSequences(final int[] sizes, final int total, final boolean weak) {
    var all = sumAll(sizes);
    var sum = 0;
    var narrowMask = 0;
    final var partLength = sizes.length;
    final var lastPart = partLength - 1;
    for (var part = 0; part < partLength - 1; part++) {
      final var lowMask = 1 << part;
      narrowMask |= lowMask;
      var add = 1;
      for (; add < sizes[part]; add++) {
        final var local = all - add;
        final var remainingParts = partLength - part;
        // Ways to split the remaining sum into the remaining parts, each at least one.
        var count = binomial(local - 1, remainingParts - 2);
        if (weak && narrowMask == 0 && local - (remainingParts - 1) >= remainingParts - 1) {
          count -= binomial(local - remainingParts, remainingParts - 2);
        }
        if (remainingParts - 1 > 1) {
          var tail = 0;
          // Subtracts the completions in which some later element is wider than total, once per
          // later position.
          for (int sample = local - (remainingParts - 2); sample > total; sample--) {
            tail += binomial(local - sample - 1, remainingParts - 3);
          }
          count -= (lastPart - part) * tail;
        } else if (local > total) {
          count--;
        }
        sum += count;
        narrowMask &= ~lowMask;
      }
      // After the inner loop add equals sizes[part], so the remaining sum drops by this part's
      // actual width.
      all -= add;
    }
    return sum;
  }

  /**
   * Big-endian unsigned 16-bit value from two bytes.
   */
  public static int readUint16(final int offset, final byte[] bytes) {
    return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
  }

  /**
   * Page must be 0 to 252, and the reply must be exactly 16 bytes, which covers four 4-byte pages.
   */
  public static byte[] readPage(final TagExchange reader, final int page) throws IOException {
    require("NFC_BOUNDS", page >= 0 && page <= 252);
    final var response =
        reader.apply(new byte[]{(byte) 0x30, (byte) page});
    require("NFC_INCOMPLETE", response != null && response.length == 16);
    return response;
  }

  /**
   * The reply must end in status 0x9000, or NFC_PROFILE is thrown; the two status bytes are
   * stripped from the result.
   */
  public static byte[] transceiveChecked(final TagExchange reader, final byte[] command)
      throws IOException {
    final var response = reader.apply(command);
    require("NFC_INCOMPLETE", response != null && response.length >= 2);
    require("NFC_PROFILE", readUint16(response.length - 2, response) == 0x9000);
    return Arrays.copyOf(response, response.length - 2);
  }

  /**
   * Empty data gives NFC_EMPTY, and data over 32 KiB gives NFC_BOUNDS.
   */
  public static void checkPayloadSize(final byte[] data) throws MirrorIoException {
    if (data.length == 0) throw new MirrorIoException("NFC_EMPTY");
    if (data.length > 32 * 1024) throw new MirrorIoException("NFC_BOUNDS");
  }

  // Looks for a chain of single-character-type NDEF text records whose payloads carry the
  // prefixes A:, C:, I: and M:, and validates the third part once the chain ends.
  public static boolean hasMultipartPayload(final byte[] message) {
    scan:
    for (int start = 0; start < message.length - 2; start++) {
      // Start candidates are a header with the message-begin bit, no chunk bit, TNF 1 and a
      // one-byte type.
      if ((message[start] & 0xA7) != 0x81 || message[start + 1] != 0x01) {
        continue;
      }
      final var segments = new ArrayList<byte[]>();
      var position = start;
      while (position + 3 <= message.length) {
        // A chain of more than four records is dropped and the search moves to the next start
        // offset.
        if (segments.size() >= 4) continue scan;
        final var flags = message[position++];
        final var typeLength = message[position++];
        // Every record must be TNF 1, with a one-byte type and no chunk flag, and only the first
        // record may carry message-begin.
        if ((flags & 7) != 1 || typeLength != 1 || (flags & 0x20) != 0
            || (flags & 0x80) != 0 != segments.isEmpty()) {
          continue scan;
        }
        // The short-record flag selects a 1-byte payload length; otherwise the length takes 4
        // bytes.
        final var lengthBytes = (flags & 0x10) != 0 ? 1 : 4;
        if (position + lengthBytes > message.length) continue scan;
        var length = 0L;
        for (int index = 0; index < lengthBytes; index++) {
          length = length * 256L + (message[position++] & 0xFF);
        }
        var idLength = 0;
        if ((flags & 8) != 0) {
          if (position >= message.length) continue scan;
          idLength = message[position++] & 0xFF;
        }
        if (length > 65533L) continue scan;
        // The +1 skips the one-byte type, and the ID bytes are skipped as well.
        final var payloadStart = position + 1 + idLength;
        if (payloadStart + length > message.length || message[position] != 'T') continue scan;
        final var next = payloadStart + (int) length;
        final var payload = Arrays.copyOfRange(message, payloadStart, next);
        final var prefix = "ACIM".charAt(segments.size());
        var textStart = -1;
        // Offset 0 is the raw payload. Offsets 1 and 3 are tried only when the first byte is 2,
        // the text-record status for a two-letter language code.
        for (final var offset : new int[] {0, 1, 3}) {
          if (offset > 0 && (payload.length == 0 || payload[0] != 2)) continue;
          // At least one byte must follow the letter and colon, except that the M part may be
          // empty.
          if (payload.length > offset + 2 || prefix == 'M' && payload.length == offset + 2) {
            if (payload[offset] == prefix && payload[offset + 1] == ':') {
              textStart = offset + 2;
              break;
            }
          }
        }
        if (textStart < 0) continue scan;
        segments.add(Arrays.copyOfRange(payload, textStart, payload.length));
        position = next;
        // The message-end flag closes the chain, which succeeds only if it has at least three
        // parts and the third is accepted by ParsedHeader.
        if ((flags & 0x40) != 0) {
          if (segments.size() >= 3 && ParsedHeader.parse(segments.get(2)).valid) {
            return true;
          }
          continue scan;
        }
      }
    }
    return false;
  }

  /**
   * Offset goes big-endian into P1 and P2 and length into Le. Reads are limited to 240 bytes and a
   * 32 KiB file, and the body must be exactly the requested length.
   */
  public static byte[] readBinary(final TagExchange reader, final int offset, final int length)
      throws IOException {
    require("NFC_BOUNDS", offset >= 0 && length > 0 && length <= 240 && offset + length <= 32768);
    final var response = transceiveChecked(
        reader,
        new byte[]{
            (byte) 0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) length
        }
    );
    require("NFC_INCOMPLETE", response.length == length);
    return response;
  }

  /**
   * Two hex digits per byte; an odd final digit is ignored, and a non-hex pair throws
   * NumberFormatException.
   */
  public static byte[] hexToBytes(final String hex) {
    final var result = new byte[hex.length() / 2];
    for (int index = 0; index < result.length; index++) {
      result[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
    }
    return result;
  }

  public static byte[] readTag(final NdefTagReader reader) throws IOException {
    // Android's cached NDEF message is used first and needs no further I/O.
    final var cachedMessage = reader.ndef == null ? null : reader.ndef.getCachedNdefMessage();
    byte[] snapshot = null;
    if (cachedMessage != null) {
      reader.session.phase = "android-snapshot";
      snapshot = cachedMessage.toByteArray();
    }
    if (snapshot != null) {
      checkPayloadSize(snapshot);
      return snapshot;
    }
    try {
      final var ndef = reader.readBytes();
      if (ndef != null) {
        checkPayloadSize(ndef);
        return ndef;
      }
    } catch (final IOException error) {
      // Tag loss, interruption and MirrorIoException propagate, while other read failures fall
      // through to the raw paths below.
      if (
          error instanceof TagLostException || error instanceof InterruptedIOException
              || error instanceof MirrorIoException
      ) {
        throw error;
      }
    }

    final var depTech = IsoDep.get(reader.tag);
    final var aTech = NfcA.get(reader.tag);
    byte[] ndefData = null;
    if (depTech == null) {
      // Without IsoDep the tag must be NfcA with SAK 0, otherwise NFC_PROFILE.
      if (aTech == null || aTech.getSak() != 0) throw new MirrorIoException("NFC_PROFILE");
      reader.session.phase = "type2-read-only";
      reader.transceiver.postEvent(reader.session, "reading");
      NfcTransceiver.connectTag(reader.transceiver, reader.session, aTech);
      aTech.setTimeout(2000);
      final var session = reader.session;
      final var tagReader = new TagExchange(reader, session, aTech, 1);
      // Page 0 returns pages 0 to 3; bytes 12 to 15 are the capability bytes.
      final var capabilityPage = readPage(tagReader, 0);
      // Byte 14 times 8 gives the user data size; a value of 18 gives 144 bytes.
      final var userBytes = (capabilityPage[14] & 0xFF) * 8;
      // Requires the fixed first capability byte, major version nibble 1, a zero upper nibble in
      // byte 15, and a size of 1 to 1008 bytes.
      require("NFC_PROFILE", (capabilityPage[12] & 0xFF) == 0xE1
          && ((capabilityPage[13] & 0xFF) >> 4) == 1
          && ((capabilityPage[15] & 0xFF) >> 4) == 0 && userBytes > 0 && userBytes <= 1008);
      final var memory = new byte[userBytes];
      // User memory starts at page 4 and is read 16 bytes at a time, with the last copy trimmed;
      // 144 bytes take nine reads at pages 4, 8, … 36.
      for (int offset = 0; offset < memory.length; offset += 16) {
        final var page = readPage(tagReader, 4 + offset / 4);
        System.arraycopy(page, 0, memory, offset, Math.min(16, memory.length - offset));
        reader.transceiver.postEvent(session, "reading");
      }
      // Page 0 is read again, and a difference means the tag changed during the read.
      require("NFC_CHANGED", Arrays.equals(capabilityPage, readPage(tagReader, 0)));
      // TLV walk: 0x00 is padding and skipped, and 0xFE ends the data.
      for (int index = 0; index < memory.length;) {
        final var type = memory[index++] & 0xFF;
        if (type == 0x00) continue;
        if (type == 0xFE) break;
        require("NFC_INCOMPLETE", index < memory.length);
        var length = memory[index++] & 0xFF;
        // A length byte of 0xFF is followed by a big-endian 16-bit length.
        if (length == 0xFF) {
          require("NFC_INCOMPLETE", index + 2 <= memory.length);
          length = readUint16(index, memory);
          index += 2;
        }
        require("NFC_BOUNDS", length <= memory.length - index);
        if (type == 0x03) {
          // Only one NDEF TLV (type 0x03) is allowed.
          require("NFC_AMBIGUOUS", ndefData == null);
          ndefData = Arrays.copyOfRange(memory, index, index + length);
        } else {
          require("NFC_PROFILE", type == 0x01 || type == 0x02 || type == 0xFD);
          // Both of these TLVs must have exactly three value bytes. The two quantities derived
          // from them must fit together within 16 bytes, or the second must reach 16 bytes beyond
          // user memory.
          if (type == 0x01 || type == 0x02) {
            require("NFC_PROFILE", length == 3);
            final var position = memory[index] & 0xFF;
            final var pageControl = memory[index + 2] & 0xFF;
            final var address = ((position >> 4) << (pageControl & 0x0F)) + (position & 0x0F);
            var areaBytes = memory[index + 1] & 0xFF;
            if (type == 0x01) {
              if (areaBytes == 0) areaBytes = 256;
              areaBytes = (areaBytes + 7) / 8;
            } else if (areaBytes == 0) {
              areaBytes = 256;
            }
            require("NFC_PROFILE",
                areaBytes + address <= 16 || address >= memory.length + 16);
          }
        }
        index += length;
      }
      require("NFC_PROFILE", ndefData != null);
      require("NFC_EMPTY", ndefData.length > 0);
    } else {
      reader.session.phase = "type4-read-only";
      reader.transceiver.postEvent(reader.session, "reading");
      NfcTransceiver.connectTag(reader.transceiver, reader.session, depTech);
      depTech.setTimeout(3000);
      final var session = reader.session;
      final var tagReader = new TagExchange(reader, session, depTech, 0);
      // The first application select is tried, and only a non-9000 status (NFC_PROFILE) leads to
      // the alternate select; other failures propagate.
      try {
        transceiveChecked(tagReader, hexToBytes("00A4040007D276000085010100"));
      } catch (final MirrorIoException error) {
        if (!"NFC_PROFILE".equals(error.code)) throw error;
        transceiveChecked(tagReader, hexToBytes("00A4040007D276000085010000"));
      }
      transceiveChecked(tagReader, hexToBytes("00A4000C02E103"));
      // The header holds the big-endian file length at 0, the mapping version nibble at 2 and the
      // maximum read size at 3, which is capped at 240.
      final var capabilityFileHeader = readBinary(tagReader, 0, 15);
      final var capabilityFileLength = readUint16(0, capabilityFileHeader);
      final var mappingVersion = (capabilityFileHeader[2] & 0xFF) >> 4;
      final var maxReadLe = Math.min(240, readUint16(3, capabilityFileHeader));
      require("NFC_PROFILE",
          capabilityFileLength >= 15 && capabilityFileLength <= 512 && mappingVersion == 2
              && maxReadLe >= 2);
      final var capabilityFile = new byte[capabilityFileLength];
      System.arraycopy(capabilityFileHeader, 0, capabilityFile, 0, capabilityFileHeader.length);
      // The rest of the capability file is read in chunks no larger than maxReadLe.
      for (int offset = capabilityFileHeader.length; offset < capabilityFileLength;) {
        final var length = Math.min(maxReadLe, capabilityFileLength - offset);
        final var part = readBinary(tagReader, offset, length);
        System.arraycopy(part, 0, capabilityFile, offset, part.length);
        offset += length;
      }
      var ndefFileId = -1;
      var ndefMaxFileSize = 0;
      // TLVs start at byte 7. A type 0x04 TLV supplies the file ID and maximum size, must appear
      // once, must be 6 bytes long, and must have a zero byte at position 4.
      for (int index = 7; index < capabilityFile.length;) {
        final var type = capabilityFile[index++] & 0xFF;
        if (type == 0x00) continue;
        if (type == 0xFE) break;
        require("NFC_PROFILE", index < capabilityFile.length);
        final var length = capabilityFile[index++] & 0xFF;
        require("NFC_PROFILE", length <= capabilityFile.length - index);
        if (type == 0x04) {
          require("NFC_PROFILE", length == 6 && ndefFileId < 0 && capabilityFile[index + 4] == 0);
          ndefFileId = readUint16(index, capabilityFile);
          ndefMaxFileSize = readUint16(index + 2, capabilityFile);
        }
        index += length;
      }
      // The data file must differ from the capability file selected above, and its maximum size
      // must hold the 2-byte length plus data.
      require("NFC_PROFILE", ndefFileId >= 0 && ndefFileId != 0xE103 && ndefMaxFileSize >= 2
          && ndefMaxFileSize <= 32770);
      transceiveChecked(tagReader, new byte[]{
          (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x0C, (byte) 2, (byte) (ndefFileId >> 8),
          (byte) ndefFileId
      });
      // The file begins with a big-endian 2-byte length of the message.
      final var ndefFileHeader = readBinary(tagReader, 0, 2);
      final var ndefLength = readUint16(0, ndefFileHeader);
      require("NFC_EMPTY", ndefLength > 0);
      require("NFC_BOUNDS",
          ndefLength <= 32768 && ndefLength + 2 <= ndefMaxFileSize && ndefLength + 2 <= 32768);
      ndefData = new byte[ndefLength];
      for (int offset = 0; offset < ndefData.length;) {
        final var length = Math.min(maxReadLe, ndefData.length - offset);
        // Data is read from offset 2, after the length header.
        final var part = readBinary(tagReader, offset + 2, length);
        System.arraycopy(part, 0, ndefData, offset, part.length);
        offset += length;
        reader.transceiver.postEvent(session, "reading");
      }
      // A changed length header after reading means the tag was rewritten.
      require("NFC_CHANGED", Arrays.equals(ndefFileHeader, readBinary(tagReader, 0, 2)));
    }
    checkPayloadSize(ndefData);
    return ndefData;
  }

  public static FirmwareBuffer readFirmware(
      final String name,
      final TransferMode mode,
      final ParcelFileDescriptor.AutoCloseInputStream stream,
      final long declaredSize,
      final CancelCondition cancelled
  )
      throws IOException, NoSuchAlgorithmException {
    checkFirmwareName(name, mode);
    // A negative declaredSize means unknown; a known size must lie between 1024 bytes and 16 MiB.
    if (declaredSize > 0x1000000L || declaredSize >= 0 && declaredSize < 1024) {
      throw new IllegalArgumentException("LOCAL_FIRMWARE_SIZE");
    }
    // Pre-sized to the declared size, which fits in an int after the check above.
    final var output = new ByteArrayOutputStream(
        declaredSize < 0 ? 8192 : (int) declaredSize
    );
    final var scratch = new byte[8192];
    try {
      var total = 0;
      for (int read; (read = stream.read(scratch)) != -1;) {
        // Cancellation is checked after each read, before the data is counted.
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("CANCELLED");
        }
        if (read == 0) throw new IOException("LOCAL_FIRMWARE_READ");
        total += read;
        // The 16 MiB cap is enforced before each write, so the buffer never grows past it.
        if (total > 0x1000000) throw new IllegalArgumentException("LOCAL_FIRMWARE_SIZE");
        output.write(scratch, 0, read);
      }
      if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
        throw new InterruptedIOException("CANCELLED");
      }
      // The final total must be at least 1024 bytes and, when a size was declared, must equal it.
      if (total < 1024 || declaredSize >= 0 && declaredSize != total) {
        throw new IllegalArgumentException("LOCAL_FIRMWARE_SIZE");
      }
      final var firmware = output.toByteArray();
      // The digest is rendered as 64 lowercase hex characters.
      final var digest = MessageDigest.getInstance("SHA-256").digest(firmware);
      final var sha = new StringBuilder(64);
      for (final var value : digest) {
        sha.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
      }
      // Looks for a version in the name minus its four-character extension; for example,
      // device_v2.4.1_beta2.bin yields 2.4.1_beta2, and no match yields an empty version.
      final var match = Pattern.compile(
          "(?i)(?:^|[ _-])v?(\\d+(?:\\.\\d+){1,3}(?:[-_.](?:beta|rc)(?:[._-]?\\d+)?)?)(?=$|[ _()-])"
      ).matcher(name.substring(0, name.length() - 4));
      return new FirmwareBuffer(
          match.find() ? match.group(1) : "", sha.toString(), firmware
      );
    } finally {
      // The scratch buffer is zeroed and the stream's count reset on every exit.
      Arrays.fill(scratch, (byte) 0);
      output.reset();
    }
  }

  public static void checkFirmwareName(
      final String displayName, final TransferMode mode) {
    // The name must start with a letter or digit, use only the listed characters, end in .bin in
    // any case and be at most 180 characters.
    if (displayName == null || mode == null || displayName.length() > 180
        || !displayName.matches("[A-Za-z0-9][A-Za-z0-9 ._()\\-]*\\.[bB][iI][nN]")) {
      throw new IllegalArgumentException("LOCAL_FIRMWARE_NAME");
    }
    // The lowercased stem is reduced to space-separated words and padded, so contains(" word ")
    // matches whole words only.
    final var words = " "
        + displayName.substring(0, displayName.length() - 4).toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9]+", " ") + " ";
    final var vendor = words.contains(" acme ") || words.contains(" acmeoriginal ")
        || words.contains(" acmebit ");
    final var bit = words.contains(" bit ") || words.contains(" acmebit ");
    final var original = words.contains(" original ") || words.contains(" acmeoriginal ");
    // Requires the vendor word and exactly one of the two model markers, and that marker must
    // match the mode: BIT needs the bit marker and any other mode needs original. A combined word
    // counts as both vendor and marker.
    if (!vendor || bit == original
        || (mode == TransferMode.BIT ? !bit : !original)) {
      throw new IllegalArgumentException("LOCAL_FIRMWARE_MODEL");
    }
  }

  /**
   * Counts a frame and remembers its size under the class lock.
   */
  public static synchronized void recordFrameSize(final int width, final int height) {
    frames++;
    frameWidth = width;
    frameHeight = height;
  }

  /**
   * Any lookup failure yields "unknown".
   */
  public static String getAppVersion(final Activity activity) {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (final Exception ignored) {
      return "unknown";
    }
  }

  public static PreviewTransform computeCameraTransform(
      final int rawWidth,
      final int rawHeight,
      final int displayWidth,
      final int displayHeight,
      final int sensorOrientation,
      final int displayRotation,
      final boolean frontFacing
  ) {
    if (
        rawWidth <= 0 || rawHeight <= 0 || displayWidth <= 0 || displayHeight <= 0
            || sensorOrientation % 90 != 0 || displayRotation % 90 != 0
    ) {
      throw new IllegalArgumentException("CAMERA_GEOMETRY");
    }
    // Back cameras subtract the display rotation and front cameras add it, then the sensor
    // orientation is added and the sum reduced to 0 to 359.
    final var degrees = Math.floorMod(
        (frontFacing ? displayRotation : -displayRotation) + sensorOrientation, 360
    );
    final boolean rotated = degrees % 180 != 0;
    // Buffer dimensions as they appear after that rotation.
    final var bufferWidth = rotated ? rawHeight : rawWidth;
    final var bufferHeight = rotated ? rawWidth : rawHeight;
    final var sensorUpright = sensorOrientation % 180 == 0;
    final var visibleWidth = sensorUpright ? rawWidth : rawHeight;
    final var visibleHeight = sensorUpright ? rawHeight : rawWidth;
    // The larger ratio scales the buffer to cover the whole display. For example, raw 1920x1080,
    // display 1080x2340, back camera, sensor 90 and rotation 0 give a 1080x1920 buffer, scale
    // 1.21875, scaleX 1.21875 and scaleY 1.0.
    final var aspectScale = Math.max(
        (float) displayWidth / bufferWidth,
        (float) displayHeight / bufferHeight
    );
    final var scaleX = (float) visibleWidth * aspectScale / displayWidth;
    final var scaleY = (float) visibleHeight * aspectScale / displayHeight;
    final var rotation = (float) (frontFacing ? displayRotation : -displayRotation);
    return new PreviewTransform(scaleX, scaleY, rotation);
  }

  public static Runnable registerBackCallback(
      final Activity activity, final Runnable callback) {
    // From API 33 the callback is registered and the returned runnable unregisters it; earlier
    // versions get a no-op, so callers can always run the result.
    if (Build.VERSION.SDK_INT >= 33) {
      final var dispatcher = activity.getOnBackInvokedDispatcher();
      final var registered = new BackCallbackAdapter(callback);
      BleGattHelper.registerBackCallback(
          dispatcher,
          registered
      );
      return () -> dispatcher.unregisterOnBackInvokedCallback(registered);
    }
    return () -> {
    };
  }

  // Tries the whole frame, then inset crops reduced by factors 1 to 3 with stretched contrast,
  // and small reduced crops once more upscaled by two.
  public static String decodeQrFromLuma(
      final byte[] luma, final int width, final int height) {
    // Frames narrower or shorter than 21 pixels, or luma shorter than width*height, give null.
    if (width < 21 || height < 21 || (long) width * height > luma.length) return null;
    var candidate = decodeQr(new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false));
    if (candidate != null) return candidate;
    for (int mode = 0; mode < 3; mode++) {
      // Insets of 0, 10 and 22 percent per side; 640x480 at 22 percent leaves 360x270, which
      // factor 3 reduces to 120x90.
      final var insetPercent = mode == 0 ? 0 : mode == 1 ? 10 : 22;
      final var left = width * insetPercent / 100;
      final var top = height * insetPercent / 100;
      final var workingWidth = width - (2 * left);
      final var workingHeight = height - (2 * top);
      for (int factor = 1; factor <= 3; factor++) {
        final var reducedWidth = workingWidth / factor;
        final var reducedHeight = workingHeight / factor;
        // Reductions below 45 pixels on either side are skipped.
        if (reducedWidth < 45 || reducedHeight < 45) continue;
        final var reduced = new byte[reducedWidth * reducedHeight];
        try {
          for (int y = 0; y < reducedHeight; y++) {
            for (int x = 0; x < reducedWidth; x++) {
              var sum = 0;
              for (int yy = 0; yy < factor; yy++) {
                // Each reduced pixel is the mean of a factor by factor block of the working area.
                final var row = (top + y * factor + yy) * width + left + x * factor;
                for (int xx = 0; xx < factor; xx++) {
                  sum += luma[row + xx] & 0xFF;
                }
              }
              reduced[y * reducedWidth + x] = (byte) ((sum / (factor * factor)) & 0xFF);
            }
          }
          normalizeLuma(reduced);
          candidate = decodeQr(
              new PlanarYUVLuminanceSource(reduced, reducedWidth, reducedHeight, 0, 0, reducedWidth, reducedHeight, false)
          );
          if (candidate != null) return candidate;
          // Small reductions are also tried at twice the size with nearest-neighbour copying.
          if (
              (long) reducedWidth * reducedHeight <= 300000L
                  && Math.min(reducedWidth, reducedHeight) < 420
          ) {
            final var doubled = new byte[reducedWidth * reducedHeight * 4];
            try {
              for (int y = 0; y < reducedHeight * 2; y++) {
                for (int x = 0; x < reducedWidth * 2; x++) {
                  doubled[y * reducedWidth * 2 + x] = reduced[y / 2 * reducedWidth + x / 2];
                }
              }
              candidate = decodeQr(
                  new PlanarYUVLuminanceSource(doubled, reducedWidth * 2, reducedHeight * 2, 0, 0, reducedWidth * 2, reducedHeight * 2, false)
              );
              if (candidate != null) return candidate;
            } finally {
              Arrays.fill(doubled, (byte) 0);
            }
          }
        } finally {
          Arrays.fill(reduced, (byte) 0);
        }
      }
    }
    return null;
  }

  // Tries the plain and the inverted view, each with both binarizers.
  public static String decodeQr(final PlanarYUVLuminanceSource source) {
    // A fresh reader is built for each attempt with the TRY_HARDER hint.
    final var hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    for (int attempt = 0; attempt < 2; attempt++) {
      for (int binarizer = 0; binarizer < 2; binarizer++) {
        // Attempt 0 uses the source as is and attempt 1 uses its inverted view, and each is tried
        // with the hybrid and the global histogram binarizer.
        final var image = attempt == 0 ? (LuminanceSource) source : new InvertedLuminanceSource(source);
        try {
          final var result = new QRCodeReader().decode(
              new BinaryBitmap(binarizer == 0 ? new HybridBinarizer(image) : new GlobalHistogramBinarizer(image)),
              hints
          );
          final var text = result.getText();
          // Empty text or text over 1024 UTF-8 bytes is ignored and the next view is tried.
          if (
              text != null && !text.isEmpty()
                  && text.getBytes(StandardCharsets.UTF_8).length <= 1024
          ) {
            return text;
          }
        } catch (final ReaderException ignored) {
          // Nothing found in this view; try the next one.
        }
      }
    }
    return null;
  }

  /**
   * For each of four quarter turns, tries the full frame and a crop, each plain and inverted, and
   * returns the first text accepted for requiredType, or null.
   */
  public static String decodeQrWithRotation(
      byte[] pixels, final int width, final int height, final String requiredType) {
    final var hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    final var reader = new MultiFormatReader();
    reader.setHints(hints);
    var workingWidth = width;
    var workingHeight = height;
    var workingPixels = pixels;
    String decoded = null;
    outer:
    for (int rotation = 0; rotation < 4; rotation++) {
      for (int crop = 0; crop < 2 && decoded == null; crop++) {
        // The crop removes an eighth from each side; a width of 800 keeps 600 pixels starting at
        // 100.
        final var source = new PlanarYUVLuminanceSource(
            workingPixels,
            workingWidth,
            workingHeight,
            crop == 0 ? 0 : workingWidth / 8,
            crop == 0 ? 0 : workingHeight / 8,
            crop == 0 ? workingWidth : workingWidth - (workingWidth / 8) * 2,
            crop == 0 ? workingHeight : workingHeight - (workingHeight / 8) * 2,
            false
        );
        for (int inverted = 0; inverted < 2 && decoded == null; inverted++) {
          try {
            final var bitmap = new BinaryBitmap(
                new HybridBinarizer(inverted == 0 ? source : new InvertedLuminanceSource(source)));
            final var text = reader.decodeWithState(bitmap).getText();
            // With no required type, only text with the fixed prefix and at most 1024 characters
            // is accepted.
            final var payloadMatches = requiredType == null
                ? text.startsWith("examplecorp:1:") && text.length() <= 1024
                : isValidPayload(requiredType, text);
            if (payloadMatches) {
              decoded = text;
              break outer;
            }
          } catch (final ReaderException ignored) {
            // Retry with the next view.
          } finally {
            // The reader is reset after every attempt, successful or not.
            reader.reset();
          }
        }
      }
      // The plane is rotated 90 degrees clockwise and its dimensions swapped; there is no rotation
      // after the fourth pass.
      if (rotation < 3) {
        // Rotate the working plane by 90 degrees and swap its dimensions.
        final var next = new byte[workingPixels.length];
        for (int y = 0; y < workingHeight; y++) {
          for (int x = 0; x < workingWidth; x++) {
            // Pixel (x, y) moves to row x and column height-1-y; in a 4x2 plane, (0,0) lands at
            // row 0, column 1.
            next[x * workingHeight + workingHeight - 1 - y] = workingPixels[y * workingWidth + x];
          }
        }
        // Intermediate copies are zeroed, and the caller's array is never written.
        if (workingPixels != pixels) Arrays.fill(workingPixels, (byte) 0);
        workingPixels = next;
        final var swap = workingWidth;
        workingWidth = workingHeight;
        workingHeight = swap;
      }
    }
    if (workingPixels != pixels) Arrays.fill(workingPixels, (byte) 0);
    return decoded;
  }

  /**
   * Descriptor and multisig keys share one key. Every other detail, null included, falls back to
   * qrSignedPsbt.
   */
  public static String qrTypeFor(final String detail) {
    return "descriptor".equals(detail) || "multisig-key".equals(detail)
        ? "qrDescriptor"
        : "chat-key".equals(detail)
            ? "qrChatKey"
            : "payment".equals(detail) ? "qrPayment" : "qrSignedPsbt";
  }

  /**
   * Throws a MirrorIoException carrying code when the condition is false.
   */
  public static void require(final String code, final boolean condition) throws MirrorIoException {
    if (!condition) {
      throw new MirrorIoException(code);
    }
  }

}
