/*
 * Command-line tool that either writes a barcode image or decodes one, choosing the mode by how
 * many arguments it gets. With more than one argument, handlerArgs parses the options into the
 * static fields, and main passes them to generateCode, which encodes the value with ZXing and
 * writes an image file. A single argument is taken as an image path, decoded, and its text printed
 * to standard output. With no arguments, usage is printed. Most failures print a message or stack
 * trace and exit with status 1.
 */
package br.com.vallador.barcode2patho;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {
  public static String outFileBarCode;
  public static String formatBarCode;
  public static String codeBarCode;
  public static String heightBarCode;
  public static String widthBarCode;
  public static HelpFormatter formatter = new HelpFormatter();
  public static Options options = new Options();

  public static void main(String[] args) {
    // One argument means read mode, since create mode needs its four required flags, each with a
    // value. A non-numeric width or height makes Integer.parseInt throw here, outside any catch.
    if (args.length > 1) {
      handlerArgs(args);
      generateCode(new File(outFileBarCode), codeBarCode, formatBarCode, Integer.parseInt(widthBarCode),
          Integer.parseInt(heightBarCode));
    } else if (args.length == 1) {
      readCode(new File(args[0]));
    } else {
      help();
    }
  }

  /**
   * Registers the options on the shared static Options, so help() lists them only after this has
   * run. In read mode or with no arguments, the usage shows no option list.
   */
  private static void handlerArgs(String[] args) {
    Option format = new Option("f", "format", true, "Barcode format");
    format.setRequired(true);
    options.addOption(format);
    
    Option code = new Option("c", "code", true, "Barcode value");
    code.setRequired(true);
    options.addOption(code);

    Option width = new Option("w", "width", true, "Barcode width");
    width.setRequired(true);
    options.addOption(width);

    Option height = new Option("h", "height", true, "Barcode height");
    height.setRequired(true);
    options.addOption(height);

    Option output = new Option("o", "output", true, "output file");
    output.setRequired(false);
    options.addOption(output);

    CommandLineParser parser = new DefaultParser();
    CommandLine cmd = null;
    try {
      // On a missing required option or an unknown flag, the message is printed and help() exits,
      // so the lines below only run once cmd is set.
      cmd = parser.parse(options, args);
    } catch (ParseException e) {
      System.out.println(e.getMessage());
      help();
    }
    assert cmd != null;
    // Output defaults to barcode.jpg in the working directory. Width and height stay as strings
    // until main parses them.
    outFileBarCode = cmd.getOptionValue("output", "barcode.jpg");
    formatBarCode = cmd.getOptionValue("format");
    codeBarCode = cmd.getOptionValue("code");
    heightBarCode = cmd.getOptionValue("height");
    widthBarCode = cmd.getOptionValue("width");
  }

  private static void help() {
    String usage = "\n[CREATE] \tjava -jar xxx.jar -c <code> -f <format> -o <out> -w <width> -h <height>"
        + "\n[READ] \tjava -jar xxx.jar <input file>\n";
    formatter.printHelp(usage, options);
    System.out.println("Supported formats: ");
    System.out.println("- AZTEC\n- CODABAR\n- CODE_39\n- CODE_93\n- CODE_128\n- DATA_MATRIX\n- EAN_8\n- " +
        "EAN_13\n- ITF\n- MAXICODE\n- PDF_417\n- QR_CODE\n- RSS_14\n- RSS_EXPANDED\n- UPC_A\n- UPC_E\n- UPC_EAN_EXTENSION");
    // Exits with status 1 even when help was shown only because no arguments were given.
    System.exit(1);
  }

  public static void readCode(File file) {
    try {
      BufferedImage image = ImageIO.read(file);
      // ImageIO returns null for an unreadable format; this exits with status 1 and no output.
      if (image == null) {
        System.exit(1);
      }

      LuminanceSource source = new BufferedImageLuminanceSource(image);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      Map<DecodeHintType, Object> hints = new HashMap<>();
      hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
      // PURE_BARCODE expects an image holding just the code, like one made by generateCode, rather
      // than a photo with the code somewhere inside it.
      hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
      hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

      MultiFormatReader reader = new MultiFormatReader();

      // Failure to decode throws, prints a stack trace and exits with status 1.
      Result result = reader.decode(bitmap, hints);
      System.out.println(result.getText());

    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  public static void generateCode(File file, String code, String format, int width, int height) {
    BitMatrix matrix = null;
    try {
      MultiFormatWriter writer = new MultiFormatWriter();
      BarcodeFormat barcodeFormat = null;
      try {
        // valueOf needs the exact enum name and is case-sensitive, so qr_code fails while QR_CODE
        // works; on failure help() exits.
        barcodeFormat = BarcodeFormat.valueOf(format);
      } catch (Exception e) {
        System.out.println("The format: " + format + " is not supported.");
        help();
      }
      assert barcodeFormat != null;
      Map<EncodeHintType, Object> hints = new HashMap<>();
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
      matrix = writer.encode(code, barcodeFormat, width, height, hints);
    } catch (WriterException e) {
      e.printStackTrace();
      System.exit(1);
    }
    // Opening the stream creates or truncates the file, and try-with-resources closes it on both
    // success and failure.
    try (FileOutputStream outStream = new FileOutputStream(file)) {
      // If encoding failed, the catch above has exited before the file is created.
      assert matrix != null;
      // Always writes JPEG data whatever the file's extension, so -o code.png still produces JPEG
      // bytes.
      ImageIO.write(MatrixToImageWriter.toBufferedImage(matrix), "jpg", outStream);
      outStream.flush();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
