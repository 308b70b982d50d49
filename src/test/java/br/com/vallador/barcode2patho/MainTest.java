/*
 * Tests the command-line barcode tool end to end: creating an image from -c, -f, -w, -h and -o and
 * decoding it back with ZXing, reading a code from an image path, and the help and error paths.
 * Runs that should succeed call Main.main in-process, while runs that should fail go through
 * child(), which starts a separate JVM and requires exit status 1.
 */
package br.com.vallador.barcode2patho;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
  @TempDir
  Path dir;

  @Test
  void createWritesImageThatDecodesToCode() throws Exception {
    File out = dir.resolve("out.jpg").toFile();
    // Accented text checks that non-ASCII content survives the round trip, so decoding uses a
    // UTF-8 hint.
    Main.main(new String[] {"-c", "Olá ação", "-f", "QR_CODE", "-w", "200", "-h", "200", "-o", out.getPath()});
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(out))));
    assertEquals("Olá ação", new MultiFormatReader().decode(bitmap,
        Map.of(DecodeHintType.CHARACTER_SET, "UTF-8")).getText());
    File big = dir.resolve("big.jpg").toFile();
    // 8000 digits exceed what a QR code can hold, so the child must exit with 1 and leave no file
    // behind.
    child("-c", "9".repeat(8000), "-f", "QR_CODE", "-w", "200", "-h", "200", "-o", big.getPath());
    assertFalse(big.exists());
    // The "no" directory does not exist, so writing the image fails and the child must exit with
    // 1.
    child("-c", "X", "-f", "QR_CODE", "-w", "200", "-h", "200", "-o", dir.resolve("no/x.jpg").toString());
  }

  @Test
  void readPrintsCodeAndFailsWithOne() throws Exception {
    File image = dir.resolve("code.jpg").toFile();
    Main.generateCode(image, "ABC-123", "CODE_128", 300, 100);
    File text = dir.resolve("text.jpg").toFile();
    Files.writeString(text.toPath(), "not an image");
    File blank = dir.resolve("blank.jpg").toFile();
    // An all-black JPEG is a readable image but holds no barcode.
    ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "jpg", blank);
    assertEquals("ABC-123\n", stdout(image));
    // A non-image file must give exit status 1 with no output at all.
    assertEquals("", child(text.getPath()));
    assertTrue(child(blank.getPath()).contains("NotFoundException"));
  }

  private static String stdout(File file) {
    PrintStream old = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Auto-flush with UTF-8 makes everything printed land in the buffer before it is decoded.
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      Main.main(new String[] {file.getPath()});
    } finally {
      // Restored in finally so later tests still print to the real console if main throws.
      System.setOut(old);
    }
    // Line endings are normalized so the assertion holds on Windows.
    return buffer.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
  }

  @Test
  void helpPathsPrintAndExitWithOne() throws Exception {
    assertTrue(child().contains("Supported formats: \n- AZTEC"));
    // Format names are matched case-sensitively, so lowercase is rejected.
    assertTrue(child("-c", "X", "-f", "qr_code", "-w", "1", "-h", "1")
        .contains("The format: qr_code is not supported."));
    assertTrue(child("-c", "X").contains("Missing required options: f, w, h"));
  }

  private static String child(String... args) throws Exception {
    // Uses the test JVM's own java binary and classpath so the child runs the same Main.
    ProcessBuilder builder = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), Main.class.getName());
    builder.command().addAll(List.of(args));
    // Merging stderr into stdout lets assertions see exception names and usage text.
    Process process = builder.redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Output is read fully before waitFor so the child cannot block on a full pipe, and it becomes
    // the assertion message on failure.
    assertEquals(1, process.waitFor(), output);
    return output.replace("\r\n", "\n");
  }
}
