package net.belralia.platform.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.belralia.client.ClientListener;
import net.belralia.client.ClientSession;
import net.belralia.client.ClientStateMachine;
import net.belralia.client.DisplayHandler;
import net.belralia.client.SpriteAnimation;
import net.belralia.client.dispatch.EventDispatcher;
import net.belralia.platform.transfer.UploadTask;
import net.belralia.shared.ProtocolException;
import net.belralia.platform.android.waptrick.R;

/**
 * Runs one upload. The uploadType extra (1 to 5) picks a capture or picker activity. The chosen
 * file is previewed and confirmed, then sent by an UploadTask on the session's dispatcher. Every
 * path ends in finish() after reporting back through client.sendUploadResult.
 */
public class UploadActivity extends Activity implements View.OnClickListener,ClientListener
{
    /**
     * onActivityResult switches on these codes. showPreview gives codes 3, 4 and 5 a stock icon,
     * and decodes the real image for codes 1 and 2.
     */
    private static final int CAPTURED_IMAGE_REQUEST = 1;
    private static final int IMAGE_PICKER_REQUEST = 2;
    private static final int FILE_PICKER_REQUEST = 3;
    private static final int AUDIO_PICKER_REQUEST = 4;
    private static final int CONTACTS_PICKER_REQUEST = 5;
    /**
     * Ids for showDialog/dismissDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it before every showing.
     */
    private static final int UPLOAD_CONFIRM_DIALOG = 1;
    static final int UPLOAD_PROGRESS_DIALOG = 2;
    private static final String LOG_TAG = UploadActivity.class.getName();

    private ClientStateMachine sessionManager;
    private DisplayHandler client;
    private biNuApp app;
    AndroidPlatform messages;
    private int uploadType;
    private Uri fileUri;
    private String title;
    private File file;
    ProgressBar progressBar;
    TextView progressMessage;
    private ImageView previewImage;
    private UploadTask uploadTask;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	//hide the title
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	try
    	{
    		app = (biNuApp) getApplication();
	        sessionManager = ClientStateMachine.getInstance();
	        messages = (AndroidPlatform)sessionManager.getRuntime();
	        client = ClientSession.getInstance();
	        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.upload_activity,null,false);
	        setContentView(view);
	        previewImage = (ImageView) view.findViewById(R.id.uploadImage);
	        title = getIntent().getStringExtra("net.belralia.android.title");
	        Intent intent = getIntent();
	        // A missing extra gives -1. That matches no case, so nothing is launched.
	        uploadType = intent.getIntExtra("net.belralia.android.uploadType",-1);
	        // Recreated while the camera or picker ran: its result comes to onActivityResult, so
	        // nothing is launched again, and the camera's output Uri is taken back.
	        if(savedInstanceState != null)
	        {
	        	fileUri = savedInstanceState.getParcelable("fileUri");
	        	return;
	        }
	        switch(uploadType)
	        {
	        	case 1:
	        	{
	        		StorageState state = StorageState.Ok;
	        		String status = Environment.getExternalStorageState();
	        		//There are three possible states for the media
	        		if(status.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
	        		{
	        			//Storage is not writeable so we can't create the file for the image
	        			state = StorageState.NotWriteable;
	        		}
	        		else if(status.equals(Environment.MEDIA_MOUNTED))
	        		{
	        			//Storage is accessible and writeable
	        			String path = Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/";
	        			// A missing camera folder is not created. The capture file goes in the
	        			// storage root instead.
	        			if(!new File(path).exists())
	        			{
	        				state = StorageState.CameraPathDoesNotExist;
	        			}
	        		}
	        		else
	        		{
	        			//Storage is not mounted
	        			state = StorageState.NotMounted;
	        		}

	        		String path = null;
	        		switch(state)
	        		{  			
	        			case Ok:
	        			{
	        				path = Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/";
	        				break;
	        			}
	        			case CameraPathDoesNotExist:
	        			{
	        				path = Environment.getExternalStorageDirectory().getPath();
	        				break;
	        			}
	        			// Unusable storage throws ProtocolException(-52). The catch below reports
	        			// it and closes the activity.
	        			case NotMounted:
	        			case NotWriteable:
	        			{
	        				//Storage can't be used, report it as an error
	        				throw new ProtocolException(-52);
	        			}
	        		}
	        		if(path != null)
	        		{
	        		    Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        		    // The name is unique per millisecond, as camera_capture_<millis>.jpg.
	        		    String id = "camera_capture_"+Long.toString(System.currentTimeMillis())+".jpg";
	        		    File storageFile = new File(path,id);
	        		    // The Uri is kept because the camera writes to EXTRA_OUTPUT.
	        		    // onActivityResult reads this field, not the result data, for a capture.
	        		    fileUri = Uri.fromFile(storageFile);
	        		    camera_intent.putExtra(MediaStore.EXTRA_OUTPUT,fileUri);
	        		    //Launch the native camera
	        		    startActivityForResult(camera_intent, CAPTURED_IMAGE_REQUEST);
	        		}
	        		break;
	        	}
	        	case 2:
	        	{
	        		Intent img_intent = new Intent(Intent.ACTION_PICK);
	        		img_intent.setType("image/*");
	        		//Launch the native image picker 
	        		startActivityForResult(img_intent, IMAGE_PICKER_REQUEST);
	        		break;
	        	}
	        	case 3:
	        	{
	   	         	//Launch the file browser
	        		Intent file_intent = new Intent(intent);
	        		// The copied intent carries every extra of this activity's intent. Only the
	        		// target component is replaced.
	        		ComponentName source = new ComponentName(UploadActivity.this,FileBrowserActivity.class);
	        		file_intent.setComponent(source);
	        		startActivityForResult(file_intent, FILE_PICKER_REQUEST);
	        		break;
	        	}
		        case 4:
		        {	
		        	// As with the file browser, all extras of this activity's intent are
		        	// forwarded.
		        	Intent audio_intent = new Intent(intent);
		        	ComponentName source = new ComponentName(UploadActivity.this,AudioCaptureActivity.class);
		        	audio_intent.setComponent(source);
		        	//Launch the audio capture activity
		        	startActivityForResult(audio_intent, AUDIO_PICKER_REQUEST);
		        	break;
		        }
	        	case 5:
	        	{
	        		Intent adr_intent = new Intent(intent);
	        		ComponentName source = new ComponentName(UploadActivity.this,ExportDeviceAddressBookActivity.class);
	        		adr_intent.setComponent(source);
	        		//Launch the address book export activity
	        		startActivityForResult(adr_intent, CONTACTS_PICKER_REQUEST);
	        		break;
	       	 	}
	        }
    	}
    	catch(ProtocolException e)
    	{
    		// All three handlers end in reportAndFinish, so any failure during setup closes the
    		// activity.
    		handleClientError(e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		reportAndFinish(7,getErrorMessage(7),e);
    	}
    	catch(Exception e)
    	{
    		handleException(e);
    	}
    }
    
    /**
     * Keeps the camera's output Uri for onCreate, should the activity be recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	outState.putParcelable("fileUri", fileUri);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	try
    	{
    		//Pressing back results in a call to this with result cancelled
    		if(resultCode != RESULT_OK)
    		{
    			//Report that the user cancelled the operation
    			reportAndFinish(6,null,null);
    			// Cancel is code 6, which reportAndFinish passes to sendUploadResult without calling
    			// reportError.
    			return;
    		}
    		switch(requestCode)
    		{
        		case CAPTURED_IMAGE_REQUEST:
            	{
            		File file = SpriteAnimation.fileFromUri(fileUri);
        	    	// A null File from fileFromUri is reported as -53 with the Uri text.
        	    	if(file == null)
        	    		throw new ProtocolException(-53, fileUri.toString());
        	    	//Show an image of the file that was selected
        	    	showPreview(requestCode,file);
        	    	
            		break;
            	}
            	case FILE_PICKER_REQUEST:
            	{
        	    	// The file browser and image picker return their choice as the result data
        	    	// Uri.
        	    	fileUri = data.getData();
                	File file = SpriteAnimation.fileFromUri(fileUri);
        	    	if(file == null)
        	    		throw new ProtocolException(-53, fileUri.toString());
        	    	//Show an image of the file that was selected
        	    	showPreview(requestCode,file);
                	break;
            	}
        		case IMAGE_PICKER_REQUEST:
        		{
        	    	fileUri = data.getData();
                	// Gallery results go through resolveFile with this activity, not fileFromUri.
                	File file = SpriteAnimation.resolveFile(fileUri,this);
        	    	if(file == null)
        	    		throw new ProtocolException(-53, fileUri.toString());
        	    	//Show an image of the file that was selected
        	    	showPreview(requestCode,file);
        	    	
                	break;
        		}
        		case AUDIO_PICKER_REQUEST:
            	{
        	    	// The audio and contacts activities return a path string extra, which is
        	    	// parsed into a Uri.
        	    	fileUri = Uri.parse(data.getStringExtra("audio.capture.file.path"));
            		File file = SpriteAnimation.fileFromUri(fileUri);
        	    	if(file == null)
        	    		throw new ProtocolException(-53, fileUri.toString());
        	    	//Show an image of the file that was selected
        	    	showPreview(requestCode,file);
            		break;
        		}
        		case CONTACTS_PICKER_REQUEST:
        		{
        			fileUri = Uri.parse(data.getStringExtra("dab.export.file.path"));
            		File file = SpriteAnimation.fileFromUri(fileUri);
        	    	if(file == null)
        	    		throw new ProtocolException(-53, fileUri.toString());
        	    	showPreview(requestCode,file);
            		break;
        		}
            }
    	}
    	catch(ProtocolException e)
    	{
    		handleClientError(e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		reportAndFinish(7,getErrorMessage(7),e);
    	}
    	catch(Exception e)
    	{
    		handleException(e);
    	}
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    public Dialog onCreateDialog(int dialogId) 
    {
        // Unknown ids return null.
        Dialog dlg = null;
        switch(dialogId) 
        {
            case UPLOAD_CONFIRM_DIALOG:
            {
            	/*
            	 * This the the dialog that is displayed after selecting a file to upload. The user can confirm
            	 * the upload or cancel it
            	 */
                LayoutInflater inflater = LayoutInflater.from(this);
                View dlgView = inflater.inflate(R.layout.upload_confirm_dialog,null);
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);            	
                builder.setTitle(title);
                builder.setView(dlgView);
                // The back key cannot close the dialog, so the user must use its buttons, which
                // report cancellation.
                builder.setCancelable(false);
                dlg = builder.create();
            	break;
            }
            case UPLOAD_PROGRESS_DIALOG:
            {
            	/*
            	 * This the the dialog that is displayed during upload. While the upload is in progress the user has the
            	 * option to cancel the operation.
            	 */
                LayoutInflater inflater = LayoutInflater.from(this);
                View dlgView = inflater.inflate(R.layout.upload_progress_dialog,null);
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);            	
                builder.setTitle(title);
                builder.setView(dlgView);
                builder.setCancelable(false);
                dlg = builder.create();
            	break;
            }
        }
        return dlg;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    public void onPrepareDialog(int dialogId, Dialog dialog)
    {
    	// This runs before every showing, so the caption matches the current file.
    	switch(dialogId)
        {
	    	case UPLOAD_CONFIRM_DIALOG:
	    	{
	    		String caption = null;
	        	switch(uploadType)
		        {
		        	case 1:
		        	{
			    		//Small files are reported in bytes, larger ones in kb
			    		long bytes = file.length();
			    		String msg = null;
			    		// Below 10 KB the size is shown in bytes. For example, 8000 bytes shows as
			    		// 8000.
			    		boolean fExactBytes = (bytes < 10*1024);
			    		if(fExactBytes)
			    		{
			    			msg = AndroidPlatform.formatMessage(app.getMessage(301),
			    											new Long[]{bytes});
			    		}
			    		else
			    		{
			    			int size = (int)bytes;
			    			// The size is truncated to whole KB. For example, 50000 >> 10 = 48.
			    			int kilobytes = size >> 10;
				    		msg = AndroidPlatform.formatMessage(app.getMessage(302),
															new Integer[]{kilobytes});
			    		}
			    		caption = msg;
		        		break;
		        	}
		        	// Image and file uploads show the file name instead of a size.
		        	case 2:
		        	{
		        		caption = getFileNameMessage();
		        		break;
		        	}
		        	case 3:
		        	{
		        		caption = getFileNameMessage();
		        		break;
		        	}
		        	case 4:
		        	{
		        		// Audio uses the same 10 KB rule with messages 405/406.
		        		long bytes = file.length();
			    		String msg = null;
			    		boolean fExactBytes = (bytes < 10*1024);
			    		if(fExactBytes)
			    		{
			    			msg = AndroidPlatform.formatMessage(app.getMessage(405),
			    											new Long[]{bytes});
			    		}
			    		else
			    		{
			    			int size = (int)bytes;
			    			int kilobytes = size >> 10;
				    		msg = AndroidPlatform.formatMessage(app.getMessage(406),
				    									new Integer[]{kilobytes});
			    		}
			    		caption = msg;
		        		break;
		        	}
		        	case 5:
	        		{
	        			// Contacts show a fixed message with no size.
	        			caption = app.getMessage(431);
	        			break;
	        		}
		        }
				AlertDialog dlg = (AlertDialog)dialog;
				TextView dlgCaption = (TextView) dlg.findViewById(R.id.confirmUploadMessage);
				dlgCaption.setText(caption);
	        	Button no = (Button) dlg.findViewById(R.id.btn_confirm_upload_no);
	        	// onClick dispatches on the view id, so both buttons share this listener.
	        	no.setOnClickListener(this);
	        	Button yes = (Button) dlg.findViewById(R.id.btn_confirm_upload_yes);
	        	yes.setOnClickListener(this);
	        	break;
	    	}
	    	case UPLOAD_PROGRESS_DIALOG:
	    	{
	    		//Set the properties of the progress bar and message
	    		AlertDialog dlg = (AlertDialog)dialog;
	    		// Setting progressBar here is what lets dismissProgress post its task.
	    		progressBar = (ProgressBar) dlg.findViewById(R.id.uploadProgressBar);
	    		// The bar is reset on every showing so a repeated upload starts at 0.
	    		progressBar.setProgress(0);
	    		progressBar.setMax(100);
	    		progressMessage = (TextView ) dlg.findViewById(R.id.uploadProgressMessage);
	    		String msgInit = messages.getText(1);
	    		progressMessage.setText(msgInit);
	    		Button bn = (Button) dlg.findViewById(R.id.btn_uploadProgressCancel);
	    		bn.setOnClickListener(this);
	    		break;
	    	}
        }
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) 
	{
		try
    	{

        	switch(v.getId())
        	{
	        	// The confirm dialog is closed first. The task is then queued, and progress and
	        	// the result come back through the ClientListener methods.
	        	case R.id.btn_confirm_upload_yes:
	        	{
	        		//Close the dialog and start the upload
	        		dismissDialog(UPLOAD_CONFIRM_DIALOG);
	        		/*
	        		 * Start uploading the file to the URL specified in the request
	        		 */
	        		File file = this.file;
	        		Intent i = getIntent();
	        		String token = i.getStringExtra("net.belralia.android.securityToken");
	        	   	// A file over the requested size is refused before sending, as the server
	        	   	// refuses one: status 3.
	        	   	if(file.length() > i.getIntExtra("net.belralia.android.maxSizeKb",1024) * 1024L)
	        	   	{
	        	   		onError(3,null);
	        	   		break;
	        	   	}
	    	    	String strURL = i.getStringExtra("net.belralia.android.uploadurl");
	    	    	EventDispatcher dispatcher = sessionManager.getDispatcher();
	    	    	// This activity is the task's listener. Its callbacks touch views only through
	    	    	// runOnUiThread.
	    	    	uploadTask = new UploadTask(file,strURL,token,dispatcher,this);
	    	    	dispatcher.addTask(uploadTask);
	        		break;
	        	}
	        	case R.id.btn_confirm_upload_no:
	        	{
	        		//Dismiss the yes/no dialog box, we will report that the user cancelled the operation
	        		dismissDialog(UPLOAD_CONFIRM_DIALOG);
	        		reportAndFinish(6,null,null);
	        		break;
	        	}
	        	case R.id.btn_uploadProgressCancel:
	        	{
	        		//Stop the running upload, we will report that the user cancelled the operation
	        		if(uploadTask != null)
	        		{
	        			uploadTask.cancel();
	        		}
	        		reportAndFinish(6,null,null);
	        		break;
	        	}
        	}
    	}
    	catch(OutOfMemoryError e)
    	{
    		reportAndFinish(7,getErrorMessage(7),e);
    	}
    	catch(Exception e)
    	{
    		handleException(e);
    	}
	}
	
	/**
	 * Decodes in two passes: bounds only, then a subsampled decode. This keeps a large photo from
	 * being loaded at full size.
	 */
	private Bitmap loadPreview(Uri fileUri,Resources res) throws IOException
	{
		Bitmap bmp = null;
		InputStream strm = null;
		try
		{
			strm = getContentResolver().openInputStream(fileUri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			//Decode the bitmap to determine the size
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(strm,null,opts);
			//The stream is reopened for the actual decode
			strm.close();
			//What is the desired preview size?
			int desiredSize = (int)res.getDimension(R.dimen.upload_preview_image_size);
			int scaleX, scaleY, sampleSize = 1;
			// This is the width/height ratio. For example, 3000x4000 gives 0.75, which is
			// portrait.
			float scaleFactor = (float)opts.outWidth/opts.outHeight;
			if(scaleFactor < 1)
			{
				//Portrait
				scaleX = (int)(desiredSize*scaleFactor);
				// If the image is larger than the target, sampleSize is the whole ratio. For
				// example, 4000/200 = 20 with scaleX 150.
				if(desiredSize < opts.outHeight)
				{
					sampleSize = opts.outHeight/desiredSize;
					scaleY = desiredSize;
				}
				else
				{
					// If the image is smaller than the target, sampleSize stays 1 and
					// createScaledBitmap enlarges it.
					scaleY = desiredSize;
				}
			}
			else if(scaleFactor > 1)
			{
				//Landscape
				scaleY = (int)(desiredSize/scaleFactor);
				if(desiredSize < opts.outWidth)
				{
					sampleSize = opts.outWidth/desiredSize;
					scaleX = desiredSize;
				}
				else
				{
					scaleX = desiredSize;
				}
			}
			else
			{
				//square
				if(desiredSize < opts.outWidth)
				{
					sampleSize = opts.outWidth/desiredSize;
					scaleX = desiredSize;
					scaleY = desiredSize;
				}
				else
				{
					scaleX = desiredSize;
					scaleY = desiredSize;
				}
			}
			strm = getContentResolver().openInputStream(fileUri);
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			Bitmap orig = BitmapFactory.decodeStream(strm,null,opts);
			// The final size comes from scaleX/scaleY, not the sample size. The 3000x4000 example
			// ends at exactly 150x200.
			bmp = Bitmap.createScaledBitmap(orig, scaleX, scaleY,true);
			orig.recycle();
			System.gc();
		}
		finally
		{
			if (strm != null)
			{
				try
				{
					strm.close();
				}
				catch (IOException e)
				{
					//Nothing to do here
				}
			}
		}
		return bmp;
	}
	
	
	
	/**
	 * Stores the file before building the preview. The confirm caption and the upload then use it
	 * even if the preview fails.
	 */
	private void showPreview(int requestCode,File file)
	{
		Bitmap bmp = null;
		try
		{
			Resources res = getResources();
			this.file = file;
    		switch(requestCode)
    		{
    			case FILE_PICKER_REQUEST:
    			{     				
		    		bmp = BitmapFactory.decodeResource(res,R.drawable.fileupload);
    				break;
    			}
    			case AUDIO_PICKER_REQUEST:
    			{
		    		bmp = BitmapFactory.decodeResource(res,R.drawable.audio_file);
    				break;
    			}
    			case CONTACTS_PICKER_REQUEST:
    			{
		    		bmp = BitmapFactory.decodeResource(res,R.drawable.addressbook);
    				break;
    			}
    			// Camera and image picker results show the picture itself.
    			default:
    			{
    				bmp = loadPreview(fileUri,res);
    				break;
    			}  					
    		}
		}
		catch(Exception e)
		{
			//This isn't fatal, we revert to the generic upload image
			bmp = BitmapFactory.decodeResource(getResources(),R.drawable.fileupload);
			client.reportError(-54,null,e);
		}
		catch(OutOfMemoryError oom)
		{
			bmp = BitmapFactory.decodeResource(getResources(),R.drawable.fileupload);
			client.reportError(-55,null,oom);
		}
		finally
		{
			//Now present the file that we are asking the user to confirm for upload.
			previewImage.setImageBitmap(bmp);
	        // This sits in finally, so the confirm dialog always appears once a file is chosen.
	        showDialog(UPLOAD_CONFIRM_DIALOG);
		}
	}
	
	/**
	 * Reports the result to the client under the imprId context, and always finishes the activity.
	 */
	private void reportAndFinish(int errorCode, String errorMessage,Throwable exception)
	{
		try
		{
			Intent intent = getIntent();
			// A missing extra gives -1 here.
			int ctx = intent.getIntExtra("net.belralia.android.imprId", -1);
			client.sendUploadResult(ctx,errorCode,null,null);
			// Code 6 is a user cancel, so it is only passed to sendUploadResult.
			if(errorCode != 6)
			{
				//Report the error back to the client
				client.reportError(errorCode, errorMessage, exception);
				// A passed exception is rethrown, so the catch below also calls onChanged(-1, e).
				if(exception instanceof OutOfMemoryError)
					throw (OutOfMemoryError)exception;
				else if(exception instanceof Exception)
					throw (Exception)exception;
			}
		}
		catch(Throwable e)
		{
			
			//fall back to a generic client error
			client.onChanged(-1, e);
		}
		finally
		{
			//Close the activity
			finish();
		}
	}
	
	private void handleException(Exception e)
	{
		String errorMessage = e.getMessage();
		// Code 1 is not mapped in getErrorMessage, so this falls back to resource 55.
		if(errorMessage == null)
			errorMessage = getErrorMessage(1);
		reportAndFinish(1,errorMessage,e);
	}
	
	private void handleClientError(ProtocolException ex)
	{
		// The message reads "<code> : <message>". It is always reported as code 1.
		String errorMessage = ex.getCode()+" : " + ex.getMessage();
		reportAndFinish(1,errorMessage,ex);
	}
	
	private String getErrorMessage(int errorCode)
	{
        //Map the error code to the id of its message resource
        int resourceId = 55;
        // Codes 0 and 2 to 7 map to fixed resources. Code 1 and any other value use 55.
        switch(errorCode)
        {
        	case 0:
        	{
        		resourceId = 6;
        		break;
        	}
        	case 2:
        	{
        		resourceId = 50;
        		break;
        	}
        	case 3:
        	{
        		resourceId = 51;
        		break;
        	}
        	case 4:
        	{
        		resourceId = 52;
        		break;
        	}
        	case 5:
        	{
        		resourceId = 53;
        		break;
        	}
        	case 6:
        	{
        		resourceId = 7;
        		break;
        	}
        	case 7:
        	{
        		resourceId = 54;
        		break;
        	}
        }
		return messages.getText(resourceId);
	}
	
	
	private void dismissProgress()
	{
		// progressBar is set only once the progress dialog is prepared. Before that, nothing is
		// posted.
		if(progressBar != null)
		{
			runOnUiThread(new UploadDismissTask(this));
		}
	}
	
	/**
	 * Run by UploadDismissTask once the progress dialog is gone. The session's own screen comes
	 * back by itself, as every path that posts the task also finishes this activity.
	 */
	void startWebInterface()
	{
	}

	/**
	 * Run by UploadDismissTask after startWebInterface. Clearing progressBar ends the upload's
	 * dialog updates: later progress ticks and dismissals do nothing.
	 */
	void finishUpload()
	{
		progressBar = null;
	}

	private String getFileNameMessage()
	{
		String caption;
		String msg = app.getMessage(300);
		String[] param = new String[1];
		param[0] = file.getName();
		caption = AndroidPlatform.formatMessage(msg, param);
		return caption;
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.ClientListener#onOpen()
	 */
	@Override
	public final void onOpen()
	{
		runOnUiThread(new UploadDialogUpdateTask(this));
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.ClientListener#onStatus(int)
	 */
	@Override
	public final void onStatus(int status)
	{
		// A status is handled as an error with no exception.
		onError(status,null);
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.ClientListener#onError(int, java.lang.Exception)
	 */
	@Override
	public final void onError(int status, Exception e)
	{
		dismissProgress();
		// Status 6 is shown with UploadMessageTask, as in onMessage. Every other status uses
		// UploadErrorTask.
		if(status == 6)
		{
			String errorMessage = getErrorMessage(status);
			runOnUiThread(new UploadMessageTask(this,errorMessage));
		}
		else
		{
			String errorMessage = getErrorMessage(status);
			runOnUiThread(new UploadErrorTask(this,errorMessage));
		}
		// For status 6, reportAndFinish skips reportError.
		reportAndFinish(status,e != null ? e.getMessage() : null,e);
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.ClientListener#onProgress(long, long)
	 */
	@Override
	public final void onProgress(long current, long total)
	{
		runOnUiThread(new ProgressUpdateTask(this,current,total));
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.ClientListener#onMemoryError(java.lang.OutOfMemoryError)
	 */
	@Override
	public final void onMemoryError(OutOfMemoryError e)
	{
		dismissProgress();
	    String errorMessage = getErrorMessage(7);
	    runOnUiThread(new UploadErrorTask(this,errorMessage));
		// Same handling as onError, with code 7.
		reportAndFinish(7,getErrorMessage(7),e);
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.ClientListener#onMessage(java.lang.String, java.lang.String)
	 */
	@Override
	public final void onMessage(String message, String type)
	{
		// This is the success path: code 0 is sent to sendUploadResult with the server's type and
		// message.
		try
		{
			/*
			 * We get here when the upload completed successfully. We
			 * just have to dismiss the progress and forward the message
			 */
		    dismissProgress();
		    String successMessage = getErrorMessage(0);
		    runOnUiThread(new UploadMessageTask(this,successMessage));
			Intent intent = getIntent();
	        int ctx = intent.getIntExtra("net.belralia.android.imprId", 0);
			client.sendUploadResult(ctx,0,type,message);
		}
		catch(ProtocolException e)
		{
			handleClientError(e);
		}
		finally
		{
			// This is in finally, so the activity closes even if sendUploadResult throws.
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.ClientListener#onClose()
	 */
	@Override
	public final void onClose()
	{
	    runOnUiThread(new UploadStatusUpdateTask(this));
	}
}
