package expo.modules.nativerecorder

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class NativeRecorderModule : Module() {
  private var audioRecord: AudioRecord? = null
  @Volatile private var isRecording = false
  private var isPrepared = false
  private var recordingThread: Thread? = null
  private var durationThread: Thread? = null
  private var pcmBuffer = ByteArrayOutputStream()
  @Volatile private var recordingStartTimeMs: Long = 0

  // Number of segments each read buffer is split into for the live RMS meter.
  private val meterSegments = 8

  // Set while stop() is tearing down a recording; new prepare/start calls are
  // rejected until the recorder has been released.
  @Volatile private var isStopping = false

  // Set when the recording thread may still be blocked inside
  // audioRecord.read() after stop() gave up waiting. When true, the read loop
  // itself performs the deferred release before exiting.
  @Volatile private var releaseOnReaderExit = false

  // Set by the recording thread as it passes its release check. The check and this flag are
  // taken together under the module's monitor, and so are stop()'s, so exactly one side releases.
  private var readerExited = false

  // Wall-clock timestamp of the first audio buffer read from AudioRecord.
  // Comparing it to recordingStartTimeMs shows the microphone start latency.
  @Volatile private var firstBufferTimeMs: Long = 0

  // Error code returned by AudioRecord.read() if the read loop bailed out
  // unexpectedly. Propagated to the stop() caller so it can fail loudly
  // instead of writing a silent file.
  @Volatile private var readErrorCode: Int? = null

  // Set when AudioRecord returned no data for ~1s.
  @Volatile private var noAudioCaptured = false

  // Lightweight amplitude statistics computed on the raw captured PCM at stop,
  // logged and returned so callers can see whether any actual microphone signal
  // reached the file.
  private data class PcmStats(
    val peak: Double,
    val overallRms: Double,
    val first250Rms: Double,
    val leadingVoiceMs: Int,
  )

  // Audio format constants for WAV encoding
  private val sampleRate = 16000
  private val channelConfig = AudioFormat.CHANNEL_IN_MONO
  private val audioEncoding = AudioFormat.ENCODING_PCM_16BIT
  private val channels = 1
  private val bitsPerSample = 16

  override fun definition() = ModuleDefinition {
    Name("NativeRecorder")

    Events("onDurationUpdate", "onMeterUpdate")

    AsyncFunction("requestPermission") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("NO_CONTEXT", "React context not available", null)
        return@AsyncFunction
      }

      val permission = Manifest.permission.RECORD_AUDIO
      val currentStatus = ContextCompat.checkSelfPermission(context, permission)

      if (currentStatus == PackageManager.PERMISSION_GRANTED) {
        // Because the permission is already held, canAskAgain is reported as true without
        // consulting the system.
        promise.resolve(
          mapOf("granted" to true, "canAskAgain" to true)
        )
        return@AsyncFunction
      }

      val permissionsInterface = appContext.permissions
      if (permissionsInterface == null) {
        promise.reject("NO_PERMISSIONS", "Permissions module not available", null)
        return@AsyncFunction
      }

      permissionsInterface.askForPermissions(
        object : PermissionsResponseListener {
          override fun onResult(permissionsResponse: Map<String, PermissionsResponse>) {
            // This resolves granted only if every requested permission was granted. canAskAgain is
            // likewise true only if it holds for all of them.
            val granted =
              permissionsResponse.values.all { response ->
                response.status == PermissionsStatus.GRANTED
              }
            val canAskAgain = permissionsResponse.values.all { response ->
              response.canAskAgain
            }

            promise.resolve(
              mapOf(
                "granted" to granted,
                "canAskAgain" to canAskAgain,
              )
            )
          }
        },
        permission
      )
    }

    AsyncFunction("prepare") { promise: Promise ->
      if (isStopping) {
        promise.reject("RECORDER_BUSY", "Previous recording is still shutting down", null)
        return@AsyncFunction
      }
      if (isRecording) {
        promise.resolve(null)
        return@AsyncFunction
      }

      try {
        doPrepare()
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PREPARE_ERROR", "Failed to prepare recorder: ${e.message}", e)
      }
    }

    AsyncFunction("start") { promise: Promise ->
      if (isStopping) {
        promise.reject("RECORDER_BUSY", "Previous recording is still shutting down", null)
        return@AsyncFunction
      }
      if (isRecording) {
        promise.resolve(null)
        return@AsyncFunction
      }

      try {
        if (!isPrepared) {
          doPrepare()
        }
        val recorder = audioRecord
          ?: throw Exception("AudioRecord not available after prepare")

        // The reader thread also locks pcmBuffer. With no reader running here, the lock still
        // keeps access to the stream in one consistent pattern.
        synchronized(pcmBuffer) {
          pcmBuffer.reset()
        }
        firstBufferTimeMs = 0
        readErrorCode = null
        noAudioCaptured = false
        // isRecording is set before startRecording() so the read loop's while condition is already
        // true when the thread starts. On any failure the catch block resets it and releases the
        // recorder.
        isRecording = true
        recordingStartTimeMs = System.currentTimeMillis()

        recorder.startRecording()

        // startRecording() can return without throwing while the device stays stopped, so the
        // state is checked explicitly.
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
          throw Exception("AudioRecord did not enter RECORDING state (microphone busy or blocked)")
        }

        // Start reading thread
        startReadingThread(recorder)

        // Start duration update thread
        startDurationThread()

        Log.d("NativeRecorder", "recording started")

        promise.resolve(null)
      } catch (e: Exception) {
        isRecording = false
        recordingStartTimeMs = 0
        releaseRecorder()
        promise.reject("START_ERROR", "Failed to start recording: ${e.message}", e)
      }
    }

    AsyncFunction("stop") { promise: Promise ->
      if (!isRecording) {
        promise.reject("STOP_ERROR", "Not recording", null)
        return@AsyncFunction
      }

      // Set these before stopping the recorder so the read loop sees both as
      // soon as read() returns or fails.
      isStopping = true
      // Clearing isRecording before recorder.stop() makes the read loop and the duration thread
      // exit after their current iteration instead of issuing another read or event.
      isRecording = false
      val recordingStartTime = recordingStartTimeMs
      // Duration is wall-clock time from just before startRecording() to this call. It can differ
      // from pcmDurationMs, which counts only the samples actually captured.
      val durationMs = (System.currentTimeMillis() - recordingStartTime).toInt()
      recordingStartTimeMs = 0

      // Stop recording from AudioRecord. stop() ends the native capture
      // session so no further buffers are produced.
      audioRecord?.let { recorder ->
        try {
          recorder.stop()
        } catch (e: Exception) {
          Log.w("NativeRecorder", "audioRecord.stop() failed: ${e.message}")
        }
      }

      // Wait for the recording thread to finish draining. If it does not exit
      // within the timeout, keep the recording thread alive as the owner of
      // the current AudioRecord. Preparing the next recording would otherwise
      // overwrite audioRecord while read() is still blocked.
      var readerStillRunning: Boolean
      try {
        // Waits at most 2000ms. read() can stay blocked after recorder.stop(), so the wait is
        // bounded, and whether the thread is still alive decides who releases the recorder.
        recordingThread?.join(2000)
        readerStillRunning = recordingThread?.isAlive == true
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        readerStillRunning = recordingThread?.isAlive == true
        Log.w("NativeRecorder", "join interrupted: ${e.message}")
      }

      val firstBufferDelayMs =
        if (firstBufferTimeMs > 0 && recordingStartTime > 0) {
          (firstBufferTimeMs - recordingStartTime).toInt()
        } else {
          -1
        }
      firstBufferTimeMs = 0

      durationThread?.interrupt()
      durationThread = null

      // The reader still owns the recorder, so release, the buffer and the error fields are all
      // left for it. Nothing is written and the caller gets READER_TIMEOUT.
      if (readerStillRunning) {
        Log.e("NativeRecorder", "read thread did not exit within 2000ms")
        // If the thread passed its release check in the tiny window between the timeout check
        // and setting releaseOnReaderExit, no reader remains to release later.
        if (synchronized(this@NativeRecorderModule) { releaseOnReaderExit = true; readerExited }) {
          releaseRecorder()
          recordingThread = null
          releaseOnReaderExit = false
          isStopping = false
        }
        promise.reject("READER_TIMEOUT", "Recording read thread did not exit within 2000ms", null)
        return@AsyncFunction
      }
      recordingThread = null

      val pcmData: ByteArray
      // The buffer is copied and reset under the same lock the reader uses, so a late write cannot
      // land between the copy and the reset.
      synchronized(pcmBuffer) {
        pcmData = pcmBuffer.toByteArray()
        pcmBuffer.reset()
      }
      val errorCode = readErrorCode
      readErrorCode = null
      val noAudio = noAudioCaptured
      noAudioCaptured = false
      releaseRecorder()
      isStopping = false
      // A read error takes priority over the empty-data check. In both cases no file is written,
      // so a silent WAV never reaches the caller.
      if (errorCode != null) {
        promise.reject("RECORD_ERROR", "AudioRecord.read() failed with error code $errorCode", null)
        return@AsyncFunction
      }
      if (noAudio || pcmData.isEmpty()) {
        promise.reject("NO_AUDIO_CAPTURED", "Microphone produced no audio data", null)
        return@AsyncFunction
      }

      val context = appContext.reactContext
        ?: run {
          promise.reject("NO_CONTEXT", "React context not available", null)
          return@AsyncFunction
        }
      val cacheDir = context.cacheDir
      val fileName = "recording_${System.currentTimeMillis()}.wav"
      val file = File(cacheDir, fileName)

      try {
        FileOutputStream(file).use { fos ->
          writeWavHeader(fos, pcmData.size)
          fos.write(pcmData)
        }
      } catch (e: Exception) {
        promise.reject("WRITE_ERROR", "Failed to write WAV: ${e.message}", e)
        return@AsyncFunction
      }

      val bytesPerSample = channels * bitsPerSample / 8
      val pcmDuration = ((pcmData.size.toDouble() / (sampleRate * bytesPerSample)) * 1000).toInt()
      val stats = analysePcm(pcmData)

      Log.d(
        "NativeRecorder",
        "recording stopped, duration=${durationMs}ms, pcmDuration=${pcmDuration}ms, pcmBytes=${pcmData.size}, firstBufferDelay=${firstBufferDelayMs}ms, leadingVoice=${stats.leadingVoiceMs}ms, first250Rms=${stats.first250Rms}, overallRms=${stats.overallRms}, peak=${stats.peak}, file=${file.absolutePath}",
      )

      promise.resolve(
        mapOf(
          "fileUri" to "file://${file.absolutePath}",
          "durationMs" to durationMs,
          "pcmDurationMs" to pcmDuration,
          "pcmBytes" to pcmData.size,
          "firstBufferDelayMs" to firstBufferDelayMs,
          "leadingVoiceMs" to stats.leadingVoiceMs,
          "first250Rms" to stats.first250Rms,
          "overallRms" to stats.overallRms,
          "peak" to stats.peak,
        )
      )
    }

    View(WaveformView::class) {
      Prop("barColor") { view: WaveformView, barColor: String ->
        view.setBarColor(barColor)
      }
      Prop("barCount") { view: WaveformView, barCount: Int ->
        view.setBarCount(barCount)
      }
      Prop("barWidth") { view: WaveformView, barWidth: Double ->
        view.setBarWidth(barWidth)
      }
      Prop("fullScale") { view: WaveformView, fullScale: Double ->
        view.setFullScale(fullScale)
      }
      Prop("active") { view: WaveformView, active: Boolean ->
        view.setActive(active)
      }
    }

    // Release the recorder when the module is destroyed so the next prepare()
    // doesn't collide with a still-held AudioRecord.
    OnDestroy {
      cleanup()
    }
  }

  // Publish per-segment RMS levels once per read buffer, both to the native
  // waveform view and as an event to JS. read() blocks ~64ms per buffer, which
  // sets the update interval.
  private fun emitMeter(buffer: ShortArray, read: Int) {
    // The last segment takes the remainder. For example, with read=1024 each of the 8 segments has
    // 128 samples. With read=1030 the last one gets 128+6. If read is below 8 the segment size is
    // 0, no meter is sent, and the division by zero is avoided.
    val segmentSize = read / meterSegments
    if (segmentSize <= 0) return
    val levels = ArrayList<Double>(meterSegments)
    for (i in 0 until meterSegments) {
      val from = i * segmentSize
      val to = if (i == meterSegments - 1) read else from + segmentSize
      var sumSquares = 0.0
      for (idx in from until to) {
        // Dividing by 32768 scales the level into [-1, 1), so the RMS values are fractions of full
        // scale.
        val sample = buffer[idx] / 32768.0
        sumSquares += sample * sample
      }
      levels.add(sqrt(sumSquares / (to - from)))
    }
    WaveformMeterHub.publish(levels.toDoubleArray())
    sendEvent("onMeterUpdate", mapOf("levels" to levels))
  }

  // Compute peak, overall RMS, RMS over the first 250ms, and the leading silence
  // duration for a 16-bit mono PCM buffer. Diagnostic only.
  private fun analysePcm(pcm: ByteArray): PcmStats {
    val totalSamples = pcm.size / 2
    if (totalSamples == 0) return PcmStats(0.0, 0.0, 0.0, -1)
    // sampleRate/4 = 4000 samples, which is 250ms. A shorter recording uses all of its samples.
    val firstSamples = min(totalSamples, sampleRate / 4) // 250ms

    fun sampleAt(index: Int): Double {
      val lo = pcm[index * 2].toInt() and 0xff
      val hi = pcm[index * 2 + 1].toInt()
      // This reassembles a signed little-endian sample. Masking lo keeps its sign bit from
      // spreading into hi, and toShort() restores the sign.
      val sample = ((hi shl 8) or lo).toShort()
      return sample / 32768.0
    }

    var sumAll = 0.0
    var sumFirst = 0.0
    var peak = 0.0
    for (i in 0 until totalSamples) {
      val s = sampleAt(i)
      sumAll += s * s
      if (i < firstSamples) sumFirst += s * s
      peak = max(peak, abs(s))
    }

    // Leading silence: duration of the start of the buffer up to the first
    // ~20ms window whose RMS crosses a small threshold.
    val windowSamples = (sampleRate * 0.02).toInt()
    val threshold = 0.015
    var leadingVoiceMs = -1
    if (windowSamples > 0) {
      var start = 0
      while (start < totalSamples) {
        val end = min(start + windowSamples, totalSamples)
        var windowSum = 0.0
        for (i in start until end) {
          val s = sampleAt(i)
          windowSum += s * s
        }
        if (sqrt(windowSum / (end - start)) >= threshold) {
          // The result is the start of the first window at or above 0.015 RMS. For example,
          // start=3200 gives 200ms. If no window reaches the threshold, the value stays -1.
          leadingVoiceMs = ((start.toDouble() / sampleRate) * 1000).toInt()
          break
        }
        start = end
      }
    }

    return PcmStats(
      peak = peak,
      overallRms = sqrt(sumAll / totalSamples),
      first250Rms = if (firstSamples == 0) 0.0 else sqrt(sumFirst / firstSamples),
      leadingVoiceMs = leadingVoiceMs,
    )
  }

  private fun doPrepare() {
    // Clean up ALL previous state before preparing.
    cleanup()

    // The buffer is requested at twice the minimum size to leave headroom when the reader thread
    // is briefly late.
    val bufferSize = AudioRecord.getMinBufferSize(
      sampleRate,
      channelConfig,
      audioEncoding
    )

    if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
      throw Exception("Invalid buffer size from AudioRecord: $bufferSize")
    }

    val recorder = AudioRecord(
      MediaRecorder.AudioSource.MIC,
      sampleRate,
      channelConfig,
      audioEncoding,
      bufferSize * 2
    )

    // A failed constructor does not throw; it only leaves the state uninitialized. The native
    // resource must still be released.
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      throw Exception("AudioRecord failed to initialize")
    }

    audioRecord = recorder
    isPrepared = true

    Log.d("NativeRecorder", "prepared (AudioRecord ready)")
  }

  private fun startReadingThread(recorder: AudioRecord) {
    readerExited = false
    recordingThread = thread(name = "NativeRecorder-read") {
      try {
        val buffer = ShortArray(1024)
        var consecutiveFailures = 0

        while (isRecording) {
          val read = recorder.read(buffer, 0, buffer.size)
          if (read > 0) {
            // Only the first non-empty buffer is stamped. stop() subtracts the start time to get
            // firstBufferDelayMs, or -1 if no buffer arrived.
            if (firstBufferTimeMs == 0L) {
              firstBufferTimeMs = System.currentTimeMillis()
            }
            consecutiveFailures = 0

            emitMeter(buffer, read)

            // Convert short buffer to byte buffer (16-bit PCM, little-endian)
            val byteBuffer = ByteArray(read * 2)
            // Each 16-bit sample becomes two bytes, low byte first, which is the order the WAV
            // data chunk expects. For example, 0x1234 becomes 0x34, 0x12.
            for (i in 0 until read) {
              val sample = buffer[i]
              // Little endian byte order
              byteBuffer[i * 2] = (sample.toInt() and 0xFF).toByte()
              byteBuffer[i * 2 + 1] = ((sample.toInt() shr 8) and 0xFF).toByte()
            }

            synchronized(pcmBuffer) {
              pcmBuffer.write(byteBuffer)
            }
          } else if (read < 0) {
            // Negative values are AudioRecord errors (e.g. ERROR_DEAD_OBJECT).
            // Stop the loop instead of spinning and let stop() surface the error.
            readErrorCode = read
            Log.e("NativeRecorder", "AudioRecord.read() failed with $read, stopping read loop")
            break
          } else {
            consecutiveFailures++
            if (consecutiveFailures >= 16) {
              noAudioCaptured = true
              Log.e("NativeRecorder", "AudioRecord returned no data for ~1s, stopping read loop")
              break
            }
          }
        }
      } finally {
        // This runs only when stop() timed out waiting for this thread. The thread then owns the
        // AudioRecord and clears isStopping itself, so prepare/start keep rejecting with
        // RECORDER_BUSY until the blocked read() returns.
        if (synchronized(this@NativeRecorderModule) { readerExited = true; releaseOnReaderExit }) {
          releaseRecorder()
          recordingThread = null
          releaseOnReaderExit = false
          isStopping = false
        }
      }
    }
  }

  private fun startDurationThread() {
    durationThread = thread(name = "NativeRecorder-duration") {
      while (isRecording) {
        try {
          Thread.sleep(100)
          // This is checked again after the sleep, because stop() may have cleared the state
          // during the 100ms wait. That prevents a stray event with a bogus duration.
          if (isRecording && recordingStartTimeMs > 0) {
            val duration = (System.currentTimeMillis() - recordingStartTimeMs).toInt()
            sendEvent("onDurationUpdate", mapOf("durationMs" to duration))
          }
        } catch (e: InterruptedException) {
          break
        }
      }
    }
  }

  private fun cleanup() {
    isRecording = false
    recordingStartTimeMs = 0
    firstBufferTimeMs = 0
    readErrorCode = null
    try {
      // Waits at most 1000ms. If the reader is still blocked, the recorder is released from under
      // it anyway.
      recordingThread?.join(1000)
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      Log.w("NativeRecorder", "cleanup join interrupted: ${e.message}")
    }
    recordingThread = null
    durationThread?.interrupt()
    durationThread = null
    releaseRecorder()
    isStopping = false
    synchronized(pcmBuffer) {
      pcmBuffer.reset()
    }
  }

  private fun releaseRecorder() {
    try {
      audioRecord?.release()
    } catch (e: Exception) {
      Log.w("NativeRecorder", "audioRecord.release() failed: ${e.message}")
    }
    // Clearing isPrepared here makes the next start() build a fresh recorder, since a released
    // AudioRecord cannot be restarted.
    audioRecord = null
    isPrepared = false
  }

  @Throws(IOException::class)
  private fun writeWavHeader(out: FileOutputStream, pcmDataSize: Int) {
    // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes plus
    // the data. For example, 32000 data bytes give 32036.
    val totalDataLen = 36 + pcmDataSize
    // 16000 * 1 * 16 / 8 = 32000 bytes per second. blockAlign is 2 bytes per frame.
    val byteRate = sampleRate * channels * bitsPerSample / 8
    val blockAlign = channels * bitsPerSample / 8

    val header = ByteArray(44)

    // "RIFF" chunk descriptor
    header[0] = 'R'.code.toByte()
    header[1] = 'I'.code.toByte()
    header[2] = 'F'.code.toByte()
    header[3] = 'F'.code.toByte()
    writeInt32LE(header, 4, totalDataLen)
    header[8] = 'W'.code.toByte()
    header[9] = 'A'.code.toByte()
    header[10] = 'V'.code.toByte()
    header[11] = 'E'.code.toByte()

    // "fmt " sub-chunk
    header[12] = 'f'.code.toByte()
    header[13] = 'm'.code.toByte()
    header[14] = 't'.code.toByte()
    header[15] = ' '.code.toByte()
    writeInt32LE(header, 16, 16)
    // Format code 1 means uncompressed PCM. The preceding 16 is the fmt chunk length for PCM.
    writeInt16LE(header, 20, 1)
    writeInt16LE(header, 22, channels)
    writeInt32LE(header, 24, sampleRate)
    writeInt32LE(header, 28, byteRate)
    writeInt16LE(header, 32, blockAlign)
    writeInt16LE(header, 34, bitsPerSample)

    // "data" sub-chunk
    header[36] = 'd'.code.toByte()
    header[37] = 'a'.code.toByte()
    header[38] = 't'.code.toByte()
    header[39] = 'a'.code.toByte()
    writeInt32LE(header, 40, pcmDataSize)

    out.write(header)
  }

  private fun writeInt32LE(arr: ByteArray, offset: Int, value: Int) {
    arr[offset] = (value and 0xFF).toByte()
    arr[offset + 1] = ((value shr 8) and 0xFF).toByte()
    arr[offset + 2] = ((value shr 16) and 0xFF).toByte()
    arr[offset + 3] = ((value shr 24) and 0xFF).toByte()
  }

  private fun writeInt16LE(arr: ByteArray, offset: Int, value: Int) {
    arr[offset] = (value and 0xFF).toByte()
    arr[offset + 1] = ((value shr 8) and 0xFF).toByte()
  }
}
