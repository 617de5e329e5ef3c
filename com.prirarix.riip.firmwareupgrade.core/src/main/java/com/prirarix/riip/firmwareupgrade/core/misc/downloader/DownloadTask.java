/*
 * Downloads one HTTP(S) resource into a local file in 1 MiB byte ranges, then compares the file's
 * MD5 with the server's Content-MD5 header. run() first sends a HEAD request for size and
 * checksum, pre-sizes the file if it is missing, then fetches each range with a ranged GET and
 * writes it at its offset. resumptionPoint holds the index of the last finished chunk, which lets
 * a new task continue from the next one. State moves from STANDBY to DOWNLOADING and then
 * DOWNLOADED, CANCELLED or ABORTED; progress, cancel and file-check events are fired on the worker
 * thread.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.downloader;

import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadCancelledEventListener;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadProgressEventListener;
import com.prirarix.riip.firmwareupgrade.core.utils.HttpClientUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadTask implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(DownloadTask.class);

  /**
   * Percentage from 0 to 100 of contentLength, updated after every buffer written in downladRange.
   */
  private int progress = 0;// 下载进度
  /**
   * Checked only between chunks in run(), so a cancel takes effect after the current range
   * finishes.
   */
  private boolean canceled = false;// 取消
  private String url;
  private File file; // 下载文件保存的路径
  /**
   * -1 means no chunk is done yet, so the loop in run() starts at chunk 0.
   */
  private int resumptionPoint = -1; // 断点位置
  private DownloadTaskState state = DownloadTaskState.STANDBY;

  public DownloadTask(String url, File file, int resumptionPoint) {
    super();
    this.url = url;
    this.file = file;
    this.resumptionPoint = resumptionPoint;
    // This id is the key DownloadManager stores the task under.
    this.taskId = file.getName();
  }

  public DownloadTask(String url, File file) {
    this(url, file, -1);
  }

  /**
   * Leaves url and file unset; setUrl and setFile must fill them before run().
   */
  public DownloadTask() {}

  @Override
  public void run() {
    // DownloadManager's removeTask and reDoTask test for this state to decide whether to wait for
    // the cancelled event.
    state = DownloadTaskState.DOWNLOADING;

    try {
      RemoteFileInfo downloadFileInfo = null;

      downloadFileInfo = getDownloadFileInfo(url);

      contentLength = downloadFileInfo.getContentLength();
      remoteFileMd5 = downloadFileInfo.getMd5();

      // An existing file is kept as is, which lets a resumed task write only the remaining chunks
      // into it; a new file is sized to the full length so each range can be written at its
      // offset.
      if (!file.exists()) {
        createFile(file, contentLength);
      }
    } catch (Exception exp) {
      // A failed HEAD request or file creation ends the task as ABORTED without firing any event.
      LOGGER.error("获取文件信息失败", exp);
      state = DownloadTaskState.ABORTED;
      return;
    }

    // 获取分区列表
    List<FileRange> rangeList = getFileRangeList(contentLength);

    // 下载各个分区（断点续传）
    // 重新设置已下载的长度
    downloadedContentLength = (resumptionPoint + 1) * PART_LENGTH;
    // Bytes already on disk are counted above as finished chunks times 1 MiB, e.g. resumptionPoint
    // 2 gives 3,145,728 bytes and the loop starts at chunk 3; only the last chunk can be short, so
    // this is exact for any earlier resume point.
    for (int i = resumptionPoint + 1; i < rangeList.size(); i++) {
      if (canceled) {
        state = DownloadTaskState.CANCELLED;
        fireCancelledEvent();
        return;
      }
      try {
        downladRange(url, file, rangeList.get(i).getStartPosition(),
            rangeList.get(i).getEndPosition());
        // Advanced only after a whole range succeeds, so a range that fails is fetched again in
        // full on resume.
        resumptionPoint = i;
      } catch (IOException exp) {
        LOGGER.error("下载失败", exp);
        // resumptionPoint still names the last good chunk, which resumeTask passes to the
        // replacement task; no event is fired here.
        state = DownloadTaskState.ABORTED;
        return;
      }
    }

    // DOWNLOADED is set before the checksum check; the check's outcome reaches only file-check
    // listeners and isIntegral.
    state = DownloadTaskState.DOWNLOADED;

    // 比较文件的md5
    try {
      String localFileMd5 = getMD5(file);
      // remoteFileMd5 stays "-" when the server sent no Content-MD5 header, so this comparison is
      // then false and the file is reported as not integral.
      isIntegral = localFileMd5.equals(remoteFileMd5);
      fireFileCheckedEvent(isIntegral);
    } catch (Exception exp) {
      LOGGER.error("获取md5值失败", exp);
      // A read failure is reported to listeners like a mismatch, but isIntegral stays null.
      fireFileCheckedEvent(false);
    }

  }

  public void cancel() {
    // Only sets flags; the worker notices at the next chunk boundary, sets CANCELLED and fires the
    // cancelled event. Calling this before run() starts still cancels, right after the HEAD
    // request.
    state = DownloadTaskState.CANCELLING;
    canceled = true;
  }

  public int getResumptionPoint() {
    return resumptionPoint;
  }

  public int getProgress() {
    return progress;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public void setResumptionPoint(int resumptionPoint) {
    this.resumptionPoint = resumptionPoint;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public void setDownloadedContentLength(long downloadedContentLength) {
    this.downloadedContentLength = downloadedContentLength;
  }


  public void setContentLength(long contentLength) {
    this.contentLength = contentLength;
  }


  public boolean isCanceled() {
    return canceled;
  }

  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  // 已下载的长度，用于计算进度值
  private long downloadedContentLength = 0;

  // 文件总长度
  private long contentLength = 0;

  public DownloadTaskState getState() {
    return state;
  }

  // 远端文件md5
  private String remoteFileMd5 = "-";

  public void setState(DownloadTaskState state) {
    this.state = state;
  }

  public String getRemoteFileMd5() {
    return remoteFileMd5;
  }

  public void setRemoteFileMd5(String remoteFileMd5) {
    this.remoteFileMd5 = remoteFileMd5;
  }

  // 任务id，默认为文件名
  private String taskId = "";

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  // 文件校验是否通过
  private Boolean isIntegral = null;

  public Boolean getIntegral() {
    return isIntegral;
  }

  public void setIntegral(Boolean integral) {
    isIntegral = integral;
  }

  // 任务创建时间
  private Date createdDate = new Date();

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public String getTaskId() {
    return taskId;
  }

  public Boolean getIsIntegral() {
    return isIntegral;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public File getFile() {
    return file;
  }

  public long getContentLength() {
    return contentLength;
  }

  public long getDownloadedContentLength() {
    return downloadedContentLength;
  }

  private RemoteFileInfo getDownloadFileInfo(String url) throws Exception {
    RemoteFileInfo downloadFileInfo = new RemoteFileInfo();


    // 生成一个httpclient对象
    CloseableHttpClient httpClient = HttpClientUtils.createSSLClient();
    // A new client is created per request and closed in the finally block on both success and
    // failure.
    HttpHead httpHead = new HttpHead(url);

    try {
      // 发送请求
      HttpResponse response = httpClient.execute(httpHead);
      // 取得状态码
      int statusCode = response.getStatusLine().getStatusCode();

      // Only 200 is accepted; any other status becomes an IOException, which the catch below wraps
      // again.
      switch (statusCode) {
        case HttpStatus.SC_OK:
          // 成功
          break;
        default:
          throw new IOException("资源不存在!");
      }

      // 获取content-length的首部
      Header contentLengthHeader = response.getFirstHeader("Content-Length");
      // The length and MD5 are only set when their headers are present.
      if (contentLengthHeader != null) {
        downloadFileInfo.setContentLength(Long.parseLong(contentLengthHeader.getValue()));
      }

      // 获取accept-Range的首部
      Header acceptRangesHeader = response.getFirstHeader("Accept-Ranges");
      if (acceptRangesHeader != null) {
        downloadFileInfo.setRange(true);
      }

      // 获取md5值
      Header md5Header = response.getFirstHeader("Content-MD5");
      if (md5Header != null) {
        downloadFileInfo.setMd5(md5Header.getValue());
      }

    } catch (Exception exp) {
      throw new IOException(exp);
    } finally {
      org.apache.http.client.utils.HttpClientUtils.closeQuietly(httpClient);
    }
    return downloadFileInfo;
  }

  /**
   * 打印http首部信息
   */
  private void printHeaders(Header[] headers) {
    for (Header header : headers) {
      System.out.println(header.getName() + ":" + header.getValue());
    }
  }

  /**
   * 1,048,576 bytes per chunk.
   */
  private static final long PART_LENGTH = 1024 * 1024; // 一片1M

  /**
   * 获取文件分区信息
   */
  private List<FileRange> getFileRangeList(long contentLength) {

    List<FileRange> filePartList = new ArrayList<FileRange>();
    // Example: 2,621,440 bytes gives div 2, ranges 0-1048575 and 1048576-2097151, then the
    // remainder 2097152-2621439 below. A length of 0 yields an empty list, so run() goes straight
    // to the checksum.
    long div = contentLength / PART_LENGTH;

    long startPosition = -1;
    long endPosition = -1;

    for (int i = 0; i < div; i++) {
      startPosition = i * PART_LENGTH;
      endPosition = (i + 1) * PART_LENGTH - 1;
      filePartList.add(new FileRange(startPosition, endPosition));
    }

    // 剩余不足一片的部分
    if (endPosition + 1 < contentLength) {
      filePartList.add(new FileRange(endPosition + 1, contentLength - 1));
    }

    return filePartList;
  }

  /**
   * 开始下载一片范围内的文件
   */
  private void downladRange(String url, File file, long startPosition, long endPosition)
      throws IOException {
    LOGGER.debug("Start:" + startPosition + "-" + endPosition);

    HttpClient httpClient = HttpClientUtils.createSSLClient();
    HttpGet httpGet = new HttpGet(url);
    // HTTP range ends are inclusive, which is why getFileRangeList subtracts 1 from each end.
    httpGet.addHeader("Range", "bytes=" + startPosition + "-" + endPosition);

    try {
      // 发送请求
      HttpResponse response = httpClient.execute(httpGet);
      // 取得状态码
      int statusCode = response.getStatusLine().getStatusCode();

      // 206 falls through to the 200 branch, so a full 200 body is also written starting at
      // startPosition.
      switch (statusCode) {
        case 206:
          // 部分资源
        case 200:
          // 全部资源
          InputStream inputStream = response.getEntity().getContent();
          RandomAccessFile raf = new RandomAccessFile(file, "rw");
          // 定位到本次下载起点位置
          raf.seek(startPosition);

          int count = 0;
          byte[] buffer = new byte[1024 * 64];
          while ((count = inputStream.read(buffer)) != -1) {
            raf.write(buffer, 0, count);

            // The count is cumulative across chunks; e.g. 3,145,728 of 10,485,760 bytes gives
            // progress 30, multiplying by 100 before dividing to keep integer precision.
            downloadedContentLength = downloadedContentLength + count;
            // Guards the division when the server sent no Content-Length.
            if (contentLength == 0) {
              this.progress = 0;
            } else {
              this.progress = (int) (downloadedContentLength * 100 / contentLength);
            }
            fireProgressEvent(progress, "-");
          }
          raf.close();
          break;
        default:
          throw new IOException("下载range失败, 状态码:" + statusCode);
      }
      httpGet.abort();

    } catch (Exception exp) {
      LOGGER.error("下载range失败", exp);
      // The cause is only logged here, so run() sees just the generic message.
      throw new IOException("下载range失败");
    } finally {
      org.apache.http.client.utils.HttpClientUtils.closeQuietly(httpClient);
    }
  }

  /**
   * 创建一个指定大小的空文件
   */
  private void createFile(File file, long contentLength) throws IOException {
    file.createNewFile();
    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    // Pre-sizes the file to the full content length so ranges can be written in any order.
    raf.setLength(contentLength);
    raf.close();
  }

  private String getMD5(File file) throws Exception {
    FileInputStream fileInputStream = new FileInputStream(file);
    // md5Hex returns lowercase hex, compared as is against the header value.
    String md5 = DigestUtils.md5Hex(fileInputStream);
    fileInputStream.close();
    return md5;
  }

  /**
   * Copy-on-write sets let DownloadManager add listeners from another thread while the worker is
   * iterating them during a fire.
   */
  private Set<DownloadProgressEventListener> progressListeners =
      new CopyOnWriteArraySet<DownloadProgressEventListener>();

  private Set<DownloadCancelledEventListener> cancelledListeners =
      new CopyOnWriteArraySet<DownloadCancelledEventListener>();

  /**
   * Package-private so DownloadManager can copy these into a replacement task.
   */
  Set<DownloadFileCheckedEventListener> fileCheckedListeners =
      new CopyOnWriteArraySet<DownloadFileCheckedEventListener>();

  public void addDownloadProgressEventListener(DownloadProgressEventListener listener) {
    progressListeners.add(listener);
  }

  public void addDownloadCancelledEventListener(DownloadCancelledEventListener listener) {
    cancelledListeners.add(listener);
  }

  public void addDownloadFileCheckedEventListener(DownloadFileCheckedEventListener listener) {
    fileCheckedListeners.add(listener);
  }

  /**
   * DownloadManager calls this before dropping a task, so the old task's listeners stop receiving
   * its events.
   */
  public void removeAllListners() {
    this.cancelledListeners.clear();
    this.progressListeners.clear();
    this.fileCheckedListeners.clear();
  }

  private void fireProgressEvent(int progress, String message) {
    DownloadProgressEvent event = new DownloadProgressEvent(this, progress, message);
    for (DownloadProgressEventListener listener : progressListeners) {
      listener.handle(event);
    }
  }

  private void fireCancelledEvent() {
    DownloadCancelledEvent event = new DownloadCancelledEvent(this);
    for (DownloadCancelledEventListener listener : cancelledListeners) {
      listener.handle(event);
    }
  }

  private void fireFileCheckedEvent(boolean isIntegral) {
    DownloadFileCheckedEvent event = new DownloadFileCheckedEvent(this, isIntegral);
    for (DownloadFileCheckedEventListener listener : fileCheckedListeners) {
      listener.handle(event);
    }
  }
}
