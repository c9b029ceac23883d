/*
 * Shows a form with a URL field and, on Start, hands the URL to a DownloadThread that reads the
 * whole resource while only counting bytes. The worker then sets endTime and clears running, and
 * finish turns the shared counters and flags into a size, time and average-speed summary.
 * startTest must reset that state before the worker starts, and showResults relies on the worker
 * having written endTime first. Fields here are written by the worker thread and read afterwards
 * by showResults on that same thread.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class JSpeedTestMIDlet extends MIDlet
  implements CommandListener
{
  /**
   * Makes startApp show the form only on its first call; later calls, such as a resume after
   * pauseApp, return early.
   */
  private boolean started;
  private Form form;
  private TextField urlField;
  private StringItem statusItem;
  private StringItem resultItem;
  private Thread worker;
  /**
   * Written by the worker; after a successful connection download overwrites it, so the reported
   * time excludes connection setup.
   */
  protected long startTime;
  protected long endTime;
  private Exception error;
  private boolean failed;
  private int downloaded;
  /**
   * Set by startTest and cleared by the worker or destroyApp; while true, further Start commands
   * are ignored.
   */
  protected boolean running;
  private String statusPrefix;
  private int ping;
  private int pingCount;
  private long pingTime;
  private double maxSpeed;
  private static Command startCommand = new Command("Start", Command.OK, 0);
  private static Command exitCommand = new Command("Exit", Command.EXIT, 0);

  public JSpeedTestMIDlet() {
    this.form = new Form("JSpeedTest");

    this.form.addCommand(startCommand);
    this.form.addCommand(exitCommand);
    this.form.setCommandListener(this);

    this.statusItem = new StringItem("", "");
    this.statusItem.setText("");
    this.form.append(this.statusItem);

    this.form.append("\n");

    this.resultItem = new StringItem("", "");
    this.resultItem.setText("");
    this.form.append(this.resultItem);

    // Accepts at most 1000 characters with the URL input constraint.
    this.urlField = new TextField("", "", 1000, TextField.URL);
    this.urlField.setLabel("URL:");

    this.urlField.setString("http://speedtest.example/a.txt");

    this.form.append(this.urlField);
  }

  protected void destroyApp(boolean unconditional) {
    this.running = false;
    notifyDestroyed();
  }

  protected void pauseApp()
  {
  }

  protected void startApp()
  {
    if (this.started) {
      return;
    }
    this.started = true;
    Display.getDisplay(this).setCurrent(this.form);
  }

  public void commandAction(Command c, Displayable s) {
    if (c == exitCommand) {
      destroyApp(false);
    }
    if (c == startCommand)
      startTest();
  }

  public void startTest()
  {
    if (this.running) {
      return;
    }
    String url = this.urlField.getString();
    if ((url == null) || (url.length() < 1))
    {
      this.statusItem.setText("Undefined URL");
      return;
    }

    this.failed = false;
    this.error = null;
    this.running = true;
    // Zeroed before each run so figures from an earlier test never carry into the new result.
    this.downloaded = 0; this.ping = 0; this.pingTime = 0L; this.pingCount = 0;
    this.maxSpeed = 0.0D;
    this.statusPrefix = "Current speed: ";
    this.statusItem.setText("Initialization");

    this.worker = new DownloadThread(this, url);
    this.worker.setPriority(Thread.MAX_PRIORITY);
    this.worker.start();
  }

  protected void download(String url) throws Exception {
    StreamConnection connection = null;
    InputStream input = null;
    try {
      // The cast throws ClassCastException if the scheme yields a non-stream connection;
      // DownloadThread then reports it as a failure.
      connection = (StreamConnection)Connector.open(url, Connector.READ);
      input = connection.openInputStream();
      this.startTime = System.currentTimeMillis();

      // Bytes are discarded; only the count matters, and the loop ends when read returns -1 at end
      // of stream.
      byte[] bytes = new byte[8192];
      int len;
      while ((len = input.read(bytes)) != -1)
        this.downloaded += len;
    }
    finally
    {
      // Input is closed before its connection; an exception from either close replaces any earlier
      // one and reaches DownloadThread.
      if (input != null) {
        input.close();
      }
      if (connection != null)
        connection.close();
    }
  }

  private void showResults()
  {
    System.out.println("downloaded: " + this.downloaded);
    this.statusItem.setText("Done");

    String result = "";

    // Ping and max speed appear only when positive; startTest sets both to zero.
    if (this.ping > 0) {
      result = "Ping: " + this.ping + "ms. ";
    }

    if (!this.failed) {
      // Example: 2097152 bytes in 4000 ms gives 524288 bytes/s, shown as 0.5 Mb/s.
      int deltaTime = (int)(this.endTime - this.startTime);
      result = result + "Downloaded " + formatBytes(this.downloaded) + " for " + roundTo2(deltaTime / 1000.0D) + "s";

      // Math.max keeps a zero elapsed time from dividing by zero.
      double speed = this.downloaded * (1000.0D / Math.max(deltaTime, 1));
      result = result + "\nAverage speed: " + roundTo2(speed / 1024.0D / 1024.0D) + "Mb/s";
    } else {
      result = result + "Failed: " + this.error + " for " + roundTo2((this.endTime - this.startTime) / 1000.0D) + "s";
    }

    if (this.maxSpeed > 0.0D) {
      result = result + "\nMax. Speed: " + this.maxSpeed + "Mb/s";
    }

    this.resultItem.setText("Results: " + result);
  }

  public static String formatBytes(int bytes)
  {
    if (bytes < 1024) {
      return bytes + " bytes";
    }
    // Example: 1536 bytes becomes 1.5 Kbytes, 3145728 becomes 3.0 Mbytes.
    if (bytes < 1048576) {
      return roundTo2(bytes / 1024.0D) + " Kbytes";
    }
    return roundTo2(bytes / 1024.0D / 1024.0D) + " Mbytes";
  }

  // Rounds half up to two decimal places
  private static double roundTo2(double d)
  {
    int mul = 100;
    d *= mul;
    // Example: 1.006 becomes 100.6; the fraction 0.6 adds one, giving 101 and then 1.01.
    d += (d - (int)d >= 0.5D ? 1 : 0);
    return (double)(int)d / mul;
  }

  /**
   * These static accessors let DownloadThread read and set private state; all are called from the
   * worker thread.
   */
  static StringItem getResultItem(JSpeedTestMIDlet midlet)
  {
    return midlet.resultItem;
  }

  static void setError(JSpeedTestMIDlet midlet, Exception error)
  {
    midlet.error = error;
  }

  static void setFailed(JSpeedTestMIDlet midlet, boolean failed)
  {
    midlet.failed = failed;
  }

  static void finish(JSpeedTestMIDlet midlet)
  {
    midlet.showResults();
  }
}
