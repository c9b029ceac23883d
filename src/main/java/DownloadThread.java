/**
 * Runs one download test on its own thread, timing it around the midlet's download call, recording
 * any exception as a failure, then clearing the running flag and triggering the result display.
 */
class DownloadThread extends Thread
{
  final JSpeedTestMIDlet midlet;
  private final String url;

  DownloadThread(JSpeedTestMIDlet midlet, String url)
  {
    this.midlet = midlet;
    this.url = url;
  }

  public void run() {
    setPriority(MAX_PRIORITY);

    this.midlet.startTime = System.currentTimeMillis();

    try
    {
      JSpeedTestMIDlet.getResultItem(this.midlet).setText("");

      this.midlet.download(this.url);
    } catch (Exception e) {
      JSpeedTestMIDlet.setError(this.midlet, e);
      JSpeedTestMIDlet.setFailed(this.midlet, true);
    }
    this.midlet.endTime = System.currentTimeMillis();
    this.midlet.running = false;
    JSpeedTestMIDlet.finish(this.midlet);
  }
}
