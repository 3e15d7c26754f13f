/*
 * Shows a full-screen CameraX viewfinder with a photo/video switch, a zoom slider and a shutter,
 * and reports a finished capture through onResult. The AndroidView factory gets the camera
 * provider asynchronously, binds preview, photo and video use cases together, and stores the bound
 * camera and both capture use cases in Compose state. The shutter reads that state and does
 * nothing until isReady is set. A photo is written to photoFile and handled by a separate callback
 * object; a video goes to videoFile and is reported as "video" with videoUri when its Finalize
 * event arrives without error. Flipping cameras rebuilds the view, which unbinds and binds again,
 * and the dispose effect is handed the provider's state holder so it can reach whatever provider
 * has arrived by then.
 */
package com.lorranex.android.chat

import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.io.File

/**
 * photoFile and videoFile are where the two capture paths write, while photoUri and videoUri are
 * what gets reported for them. The first argument of onResult labels the kind, as the video path's
 * "video" shows. onClose is wired only to the close button.
 */
@Composable
internal fun VaskCameraCaptureContent(
  photoFile: File,
  photoUri: Uri,
  videoFile: File,
  videoUri: Uri,
  onResult: (String, Uri) -> Unit,
  onClose: () -> Unit,
) {
  // CameraX delivers every callback used here (provider ready, photo saved, recording events) on
  // this main-thread executor, so the Compose state written inside them is written from the main
  // thread.
  val context = LocalContext.current
  val owner = LocalLifecycleOwner.current
  val executor = ContextCompat.getMainExecutor(context)

  // Kept as the holder object, not only as a delegate, because the dispose effect must read the
  // provider later, when it may no longer be null; the delegate on the next line is for ordinary
  // reads and writes.
  val cameraProviderState = remember { mutableStateOf<ProcessCameraProvider?>(null) }
  var cameraProvider by cameraProviderState
  // Both stay null until binding succeeds, and the shutter reads them through safe calls, so a
  // missing use case makes a tap do nothing.
  var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
  var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
  // Non-null only between a started recording and either the shutter's stop tap or the Finalize
  // event, whichever clears it first.
  var activeRecording by remember { mutableStateOf<Recording?>(null) }
  // Chooses which shutter branch runs, and also sets the shutter's size and colour.
  var isVideoMode by remember { mutableStateOf(false) }
  var isRecording by remember { mutableStateOf(false) }
  var recordingSeconds by remember { mutableStateOf(0L) }
  var useFrontCamera by remember { mutableStateOf(false) }
  // Null until the first bind, so slider moves before then only change zoomRatio; the listener
  // applies that value once the camera exists.
  var camera by remember { mutableStateOf<Camera?>(null) }
  var isReady by remember { mutableStateOf(false) }
  // Lives outside the keyed view, so it survives camera flips; it starts at 1, the unzoomed ratio.
  var zoomRatio by remember { mutableStateOf(1f) }
  // Also kept as a holder, so the photo callback object can write an error into it after this
  // function has returned.
  val errorMessageState = remember { mutableStateOf<String?>(null) }
  var errorMessage by errorMessageState

  // Restarts whenever isRecording flips: the counter resets to 0 on both start and stop, then
  // counts whole seconds only while recording stays true.
  LaunchedEffect(isRecording) {
    recordingSeconds = 0
    while (isRecording) {
      delay(1_000)
      recordingSeconds += 1
    }
  }

  // Keyed on Unit, so it starts once when the screen enters composition, and its dispose part runs
  // only when the screen leaves, not on a camera flip.
  DisposableEffect(Unit) {
    // Receives the state holder rather than its value: at setup the provider listener has not run
    // and the value is still null, while the holder shows whatever provider is stored later.
    VaskCameraCaptureActivityVaskCameraCaptureContentLambdaLambdaInlinedOnDisposeClosure16x15x1(this, cameraProviderState)
  }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black),
  ) {
    // AndroidView runs its factory only once per node; without this key a flip would change
    // useFrontCamera while the old camera stayed bound.
    key(useFrontCamera) {
    AndroidView(
      modifier = Modifier.fillMaxSize(),
      factory = { ctx ->
        val view = PreviewView(ctx).apply {
          // Lets PreviewView render through a SurfaceView where the device supports it, instead of
          // a TextureView.
          implementationMode = PreviewView.ImplementationMode.PERFORMANCE
        }
        val providerFuture = ProcessCameraProvider.getInstance(ctx)
        providerFuture.addListener({
          // Any failure while obtaining the provider or binding is shown as the error text, and
          // isReady stays false, so the shutter does nothing.
          runCatching {
            val provider = providerFuture.get()
            // Stored in shared state so the dispose effect can reach the provider once it arrives;
            // it is null until this listener runs.
            cameraProvider = provider

            // The preview only shows frames after its surface provider is set to the view's.
            val previewUseCase = Preview.Builder().build().also {
              it.setSurfaceProvider(view.surfaceProvider)
            }

            // Minimise-latency mode favours a quick shutter over the highest image quality.
            val imageCaptureUseCase = ImageCapture.Builder()
              .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
              .build()

            // A Recorder built with defaults chooses the video quality; its output is what the
            // shutter later prepares recordings on.
            val videoCaptureUseCase = VideoCapture.withOutput(
              Recorder.Builder().build(),
            )

            // Clears earlier bindings first, because a second bind of the same use cases on
            // another camera would otherwise clash.
            provider.unbindAll()
            // Read when the view is created; the view is keyed on useFrontCamera, so flipping
            // it recreates the view and the factory rebinds the camera here.
            val cameraSelector = if (useFrontCamera) {
              CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
              CameraSelector.DEFAULT_BACK_CAMERA
            }
            // Preview, photo and video are bound together, so switching modes needs no rebinding
            // and recording can start at once.
            val boundCamera = provider.bindToLifecycle(
              owner,
              cameraSelector,
              previewUseCase,
              imageCaptureUseCase,
              videoCaptureUseCase,
            )

            // These assignments let the shutter and slider reach the new camera; after a flip they
            // replace the previous camera's objects.
            camera = boundCamera
            imageCapture = imageCaptureUseCase
            videoCapture = videoCaptureUseCase
            // Reapplies the slider's current zoom, because the new camera starts at its own
            // default zoom.
            boundCamera.cameraControl.setZoomRatio(zoomRatio)
            // Set last, so the shutter only works after both capture use cases have been assigned.
            isReady = true
          }.onFailure {
            // The message of the exception may be null, which hides the error line.
            errorMessage = it.message
          }
        }, executor)
        view
      },
    )
    }

    Row(
      modifier = Modifier
        .align(Alignment.TopCenter)
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      IconButton(onClick = onClose) {
        Text("✕", color = Color.White)
      }
      IconButton(onClick = {
        useFrontCamera = !useFrontCamera
      }) {
        Text("⤾", color = Color.White)
      }
    }

    Column(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .padding(horizontal = 20.dp, vertical = 24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Top,
    ) {
      errorMessage?.let {
        Text(
          text = it,
          color = Color(0xFFFF6B6B),
          fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
      }

      Row(
        modifier = Modifier
          .clip(RoundedCornerShape(22.dp))
          .background(Color.White.copy(alpha = 0.18f))
          .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        // Each option pairs the isVideoMode value it selects with its label; "Photo" is false and
        // "Video" is true.
        listOf(false to "Photo", true to "Video").forEach { (videoModeOption, label) ->
          val selected = isVideoMode == videoModeOption
          Box(
            modifier = Modifier
              .clip(RoundedCornerShape(18.dp))
              .background(
                if (selected) {
                  Color.White
                } else {
                  Color.Transparent
                },
              )
              .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                  if (!isRecording) {
                    isVideoMode = videoModeOption
                  }
                },
              )
              .padding(horizontal = 18.dp, vertical = 8.dp),
          ) {
            Text(
              text = label,
              color = if (selected) Color.Black else Color.White,
              fontSize = 14.sp,
              fontWeight = FontWeight.SemiBold,
            )
          }
        }
      }

      Spacer(modifier = Modifier.height(18.dp))
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The end labels are fixed text matching the slider's valueRange; they don't follow the
        // camera's real zoom limits.
        Text(
          text = "0.5x",
          color = Color.White.copy(alpha = 0.8f),
          fontSize = 12.sp,
        )
        // The camera may clamp values outside its supported zoom range, such as 0.5 on a lens
        // without wide angle; the slider still shows the requested value.
        Slider(
          modifier = Modifier
            .weight(1f)
            .padding(horizontal = 8.dp),
          value = zoomRatio,
          onValueChange = { value ->
            zoomRatio = value
            camera?.cameraControl?.setZoomRatio(value)
          },
          valueRange = 0.5f..4f,
        )
        Text(
          text = "4x",
          color = Color.White.copy(alpha = 0.8f),
          fontSize = 12.sp,
        )
      }

      if (isVideoMode && isRecording) {
        // Minutes and zero-padded seconds, for example 75 seconds shows as "1:15".
        Text(
          text = "%d:%02d".format(recordingSeconds / 60, recordingSeconds % 60),
          modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xCC000000))
            .padding(horizontal = 10.dp, vertical = 4.dp),
          color = Color.White,
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(10.dp))
      }

      // The gap shrinks while the timer is shown, so the shutter moves less far up.
      Spacer(modifier = Modifier.height(if (isVideoMode && isRecording) 2.dp else 12.dp))

      // The shutter is slightly larger in video mode. The tap logic below branches on the same
      // flags that set the colour and the inner stop square.
      Box(
        modifier = Modifier
          .size(if (isVideoMode) 72.dp else 68.dp)
          .clip(CircleShape)
          .background(
            if (isVideoMode && isRecording) {
              Color(0xFFFF5252)
            } else {
              Color.White
            },
          )
          .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
          ) {
            // Taps are ignored until binding has succeeded.
            if (!isReady) {
              return@clickable
            }

            if (!isVideoMode) {
              // Photo mode. A null imageCapture makes the tap do nothing. Every shot targets the
              // same photoFile.
              imageCapture?.let { capture ->
                val options = ImageCapture.OutputFileOptions
                  .Builder(photoFile)
                  .build()

                // The result and error handling for the saved photo happen in this callback, using
                // photoUri and the shared error state.
                capture.takePicture(
                  options,
                  executor,
                  VaskCameraCaptureActivityVaskCameraCaptureContentClosure3x3x5x1x1(onResult, photoUri, errorMessageState),
                )
              }
            } else {
              // Stop is only requested here. Finalize in the event listener then reports the
              // result, and the flags are cleared now so a second tap cannot stop the recording
              // twice.
              if (isRecording) {
                activeRecording?.stop()
                isRecording = false
                activeRecording = null
              } else {
                // Start path; nothing happens while videoCapture is still null.
                videoCapture?.let { capture ->
                  val outputOptions = FileOutputOptions.Builder(videoFile)
                    .build()

                  // withAudioEnabled() is not called on this pending recording, so the file has a
                  // video track only.
                  val pendingRecording = capture.output
                    .prepareRecording(context, outputOptions)
                  // Set before start so the UI shows the recording state at once; Finalize resets
                  // it, even when recording fails.
                  isRecording = true
                  // Events arrive on the main executor. Only Finalize is handled, so Start and
                  // Status events change nothing here.
                  activeRecording = pendingRecording
                    .start(executor) { event ->
                      if (event is VideoRecordEvent.Finalize) {
                        // Cleared again here because a recording can end without a stop tap, for
                        // example on an error, and the UI must leave the recording state then too.
                        isRecording = false
                        activeRecording = null
                        if (!event.hasError()) {
                          onResult("video", videoUri)
                        } else {
                          errorMessage = "Video recording failed"
                        }
                      }
                    }
                }
              }
            }
          },
        contentAlignment = Alignment.Center,
      ) {
        // The inner square turns the red shutter into a stop button.
        if (isVideoMode && isRecording) {
          Box(
            modifier = Modifier
              .size(28.dp)
              .clip(RoundedCornerShape(6.dp))
              .background(Color.White),
          )
        }
      }
    }
  }
}
