/*
 * Finds .imuscle2 workout files on external storage and imports the one the user picks. The
 * constructor scans Downloads at once when permission is granted; otherwise it keeps a command
 * that is subscribed to the permissions event while the view is attached. The Scan button walks
 * all of external storage on a worker thread and shows the grouped list after a delay. Picking a
 * file unzips it into the external cache, parses workout.data into mWorkout, mWorkoutDict and
 * mExercises, and moves other entries to the pictures folder. After confirmation, showImportAlert
 * checks which referenced exercises exist, and importWorkout saves the exercises, the workout and
 * its sets, then notifies the listener.
 */
package com.zenlevio.imuscle.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevio.imuscle.adapters.ImportFileAdapter;
import com.zenlevio.imuscle.adapters.ImportFileGroupAdapter;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSArray;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.BinaryParser.PropertyListParser;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportFileView extends FrameLayout {
	private Context mContext;
	private View mView;
	private ArrayList<File> mFiles;
	private Button mCancelButton;
	private Button mScanButton;
	private ListView mListView;
	private ProgressBar mProgressBar;
	private TextView mHintView, mTitleView;
	/**
	 * Set by Cancel and checked by scanFiles before each entry, so a running scan stops early;
	 * Scan resets it to false.
	 */
	private boolean isCanceled;
	private ImportFileViewListener mListener;
	/**
	 * Created only when permission was missing at construction; otherwise it stays null.
	 */
	private EventService.Command mPermissionsCommand;
	
	/**
	 * Parsed contents of the chosen file. extractWorkout sets them, and the later dialogs and
	 * importWorkout read them, so they are only valid after a successful extraction.
	 */
	private NSArray mExercises;
	private NSDictionary mWorkoutDict, mWorkout;

	public interface ImportFileViewListener {
		/**
		 * onCancel fires when Cancel is pressed; onImport fires after the imported workout has
		 * been saved.
		 */
		public void onCancel();
		public void onImport(Workout workout);
	}	
	
	public ImportFileView(Context context) {
		super(context);
		mContext = context;
		mFiles = new ArrayList<File>();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.import_list, this);

		mCancelButton = (Button)mView.findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before the callback so a scan still running on the worker thread
				// halts.
				isCanceled = true;
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});

		mScanButton = (Button)mView.findViewById(R.id.scan_button);
		mScanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHintView.setVisibility(INVISIBLE);
				mProgressBar.setVisibility(VISIBLE);
				mScanButton.setEnabled(false);
				// The multiply colour 0x848484 darkens the button background while it is disabled;
				// the filter is cleared when results arrive.
				mScanButton.getBackground().setColorFilter(new LightingColorFilter(0x848484, 0x000000));

				isCanceled = false;
				// The list is cleared on the UI thread before the worker starts appending to it.
				mFiles.clear();
				
				// The Handler is created on the UI thread, so the runnable posted from the worker
				// updates views there.
				final Handler handler = new Handler();

				new Thread(new Runnable() {
					@Override
					public void run() {
						scanFiles(Environment.getExternalStorageDirectory().getAbsolutePath());

						// The results are shown 2000 ms after the scan ends.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								update();
								mProgressBar.setVisibility(INVISIBLE);
								mScanButton.setEnabled(true);
								mScanButton.getBackground().clearColorFilter();

								if (mFiles.size() == 0) {
									mTitleView.setVisibility(INVISIBLE);
									mHintView.setVisibility(VISIBLE);
									mHintView.setText(mContext.getString(R.string.no_files));
								}
								else {
									mTitleView.setVisibility(VISIBLE);
									mHintView.setVisibility(INVISIBLE);									
								}
							}
						}, 2000);
					}
				}).start();
			}
		});
		
		mListView = (ListView)mView.findViewById(R.id.list);
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The group adapter maps list positions across its sections; the tapped row is
				// marked selected, and then its file is imported.
				ImportFileGroupAdapter ga = (ImportFileGroupAdapter)parent.getAdapter();
				ga.setSelectedIndex(position);
				
				ImportFileView.this.importFile((File)ga.getItem(position));
			}
		});
		
		mProgressBar = (ProgressBar)mView.findViewById(R.id.progress);
		mProgressBar.setVisibility(INVISIBLE);
		mHintView = (TextView)mView.findViewById(R.id.hint);
		mHintView.setVisibility(INVISIBLE);
		mTitleView = (TextView)mView.findViewById(R.id.title);
		mTitleView.setVisibility(INVISIBLE);
		
		// The context must be an Activity because of this cast; when permission is already
		// granted, Downloads is scanned synchronously on the UI thread.
		if (Utils.requestForPermission((Activity)mContext)) {
			scanFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
			update();
		}
		else {
			mPermissionsCommand = new EventService.Command() {
				@Override
				public void onCommand(Object data) {
					scanFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
					update();
				}
			};			
		}
		
		// When the scan was deferred, mFiles is still empty here, so the no-files-in-Downloads
		// hint is shown.
		if (mFiles.size() == 0) {
			mTitleView.setVisibility(INVISIBLE);
			mHintView.setVisibility(VISIBLE);
			mHintView.setText(mContext.getString(R.string.no_files_in_downloads));
		}
		else {
			mTitleView.setVisibility(VISIBLE);
			mHintView.setVisibility(INVISIBLE);
		}		
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mPermissionsCommand != null) {
			// The subscription lasts only while attached, so a permission change triggers a rescan
			// only for a visible view.
			EventService.getInstance().addSubscription("PermissionsDidChanged", mPermissionsCommand);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// This runs even when no command was created, in which case the command passed is null.
		EventService.getInstance().removeSubscription("PermissionsDidChanged", mPermissionsCommand);
	}
		
	/**
	 * Depth-first walk that appends matching files to mFiles in listing order; an unreadable or
	 * empty folder returns with nothing added.
	 */
	private void scanFiles(String path) {
		File rootFile = new File(path);
		
		Log.v("iMuscle 2", "scanFiles " + path + " " + rootFile.exists() + " " + rootFile.getAbsolutePath());		
		
		File[] files = rootFile.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		
		for (File f : files) {
			if (isCanceled) {
				return;
			}
			
			if (f.isDirectory()) {
				// skip app storage and hidden directories
				if (! f.getAbsolutePath().contains("Android/obb") && !f.getAbsolutePath().contains("Android/data") && !f.getName().startsWith(".")) {
					scanFiles(f.getAbsolutePath());
				}
			}
			else {
				String name = f.getName();			
				// The last dot-separated part must equal imuscle2 exactly. plan.imuscle2 passes, a
				// bare imuscle2 has one part and fails, and plan.IMUSCLE2 fails.
				String[] parts = name.split("\\.");
				if (parts.length > 1 && parts[parts.length - 1].equals("imuscle2")) {
					mFiles.add(f);
				}
			}
		}		
	}
	
	/**
	 * Builds list sections from runs of consecutive files that share a parent folder. Each section
	 * title is the folder path relative to the storage root, with / for the root itself and
	 * Download shown as Downloads. For example, /sdcard/Download/a, /sdcard/Download/b and
	 * /sdcard/x/c give the sections /Downloads with a and b, and /x with c.
	 */
	private void update() {
		if (mFiles.size() == 0) {
			return;
		}
		
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		ImportFileGroupAdapter ga = new ImportFileGroupAdapter(mContext);
		ArrayList<File> files = new ArrayList<File>();
		String name = mFiles.get(0).getParent().replace(rootPath, "");
		if (name.length() == 0) {
			name = "/";
		}

		name = name.replace("Download", "Downloads");		
		for (File f : mFiles) {
			// The comparison ignores case and uses the same root stripping and Download renaming
			// as the title, so only a real folder change starts a new section.
			if (! name.equalsIgnoreCase(f.getParent().replace(rootPath, "").replace("Download", "Downloads"))) {
				if (files.size() > 0) {
					// The section gets a copy because files is cleared and reused for the next
					// run.
					ImportFileAdapter fa = new ImportFileAdapter(mContext, new ArrayList<File>(files));
					ga.addSection(name, fa);
				}

				name = f.getParent().replace(rootPath, "");
				if (name.length() == 0) {
					name = "/";
				}
				name = name.replace("Download", "Downloads");
				
				files.clear();
			}

			files.add(f);
		}
		
		// This flushes the last run, which the loop never closes.
		if (files.size() > 0) {
			ImportFileAdapter fa = new ImportFileAdapter(mContext, new ArrayList<File>(files));
			ga.addSection(name, fa);
		}
		
		// An empty mFiles returns early above, so any previous adapter stays in place.
		mListView.setAdapter(ga);
	}
	
	private void importFile(File file) {
		extractWorkout(file.getAbsolutePath());
	}
	
	public void setImportFileViewListener(ImportFileViewListener listener) {
		mListener = listener;
	}
	
	private void showNoFileAlert() {
		ContextThemeWrapper ctx = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(mContext.getString(R.string.error));
		builder.setMessage(mContext.getString(R.string.cant_open_file));
		builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	/**
	 * assetName holds the absolute path of the chosen file. Without a current user, the method
	 * offers to create one through the AddUser event and returns before reading the file.
	 */
	private void extractWorkout(String assetName) {
		if (DataHelper.getInstance().getCurrentUser() == null) {
			ContextThemeWrapper ctx = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(mContext.getString(R.string.no_users));
			builder.setMessage(mContext.getString(R.string.import_workout_no_users));
			builder.setPositiveButton(mContext.getString(R.string.create), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EventService.getInstance().post("AddUser", null);
				}
			});
			builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();			
			return;
		}
		
		Log.v("iMuscle 2", "ImportFile extractWorkout " + assetName);
		
		int size;
		byte[] buffer = new byte[1024];

		// Reset so that a file without a usable workout.data is detected after the loop.
		mWorkout = null;		
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(assetName))) {
			ZipEntry ze = zis.getNextEntry();
			
			while (ze != null) {
				String fileName = ze.getName();
				File temp = new File(fileName);
				// isDirectory checks the bare entry name as a path relative to the working
				// directory, not the zip directory flag; when it holds for a top-level name, the
				// loop ends and later entries are not read.
				if (temp.getParent() == null) {
					if (temp.isDirectory()) {
						break;
					}
				}
				
				File cacheDir = mContext.getExternalCacheDir();
				File newFile = new File(cacheDir, fileName);
				// skip entries that would be written outside the cache directory
				if (cacheDir != null && !newFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
					// For example, with cache /c, entry ../x resolves to /x, which lacks the /c/
					// prefix, so it is skipped; the trailing separator also rejects a sibling such
					// as /c2/x.
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}

				try (FileOutputStream fos = new FileOutputStream(newFile)) {
					// Copies the current entry in 1024-byte chunks until read returns -1 at the
					// end of that entry.
					while ((size = zis.read(buffer, 0, buffer.length)) > -1) {
						fos.write(buffer, 0, size);
					}
				}
				zis.closeEntry();
				// The next entry is fetched before the written file is handled, because the loop
				// condition tests ze.
				ze = zis.getNextEntry();

				// Only a top-level entry named workout.data, in any case, is parsed; the parsed
				// copy is deleted afterwards.
				if (fileName.equalsIgnoreCase("workout.data")) {
					mWorkout = (NSDictionary) PropertyListParser.parse(newFile);
					if (mWorkout != null) {
						mWorkoutDict = (NSDictionary) mWorkout.get("workout");
						mExercises = (NSArray)mWorkout.get("exercises");

						ContextThemeWrapper ctx = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(mContext.getString(R.string.import_title));
						// A file missing the workout dictionary or its name throws here, and the
						// generic handler below shows the error alert.
						builder.setMessage(mContext.getString(R.string.import_workout_message, mWorkoutDict.get("name").toString()));
						builder.setPositiveButton(mContext.getString(R.string.import_title), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ImportFileView.this.showImportAlert();
							}
						});
						builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
					
					newFile.delete();
				}
				else {
					// Other entries move to the pictures folder under their bare file name, so any
					// folder inside the archive is dropped.
					File newFile2 = new File(Utils.getPicturesPath(), newFile.getName());
					newFile.renameTo(newFile2);
				}
			}

			zis.close();
			
			// An archive that held no parsable workout.data ends with the cannot-open alert.
			if (mWorkout == null) {
				showNoFileAlert();
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			showNoFileAlert();
		}
		catch (IOException e) {
			e.printStackTrace();
			showNoFileAlert();
		}
		catch (Exception e) {
			// Any other failure, such as a failed cast of the parsed data, shows the same alert.
			e.printStackTrace();
			showNoFileAlert();
		}
	}

	/**
	 * Requires mExercises and mWorkoutDict from extractWorkout. Each bundled exercise is saved as
	 * a new user exercise. When a name is already taken, a numbered suffix is added; because each
	 * match bumps the counter and the loop compares against the updated name, existing Curl and
	 * Curl (1) turn a new Curl into Curl (2).
	 */
	private void importWorkout() {
 		for (int i = 0; i < mExercises.count(); i++) {
			NSDictionary exerciseDict = (NSDictionary)mExercises.objectAtIndex(i);
			
			boolean isOverwritten = false;
			int index = 1;
			String exerciseName = exerciseDict.get("name").toString();
			for (Exercise e : DataHelper.getInstance().getAllExercises()) {
				if (e.name.equals(exerciseName)) {
					isOverwritten = true;
					exerciseName = String.format("%s (%d)", exerciseDict.get("name").toString(), index++);
				}
			}
			
			Exercise exercise = new Exercise(DatabaseHelper.getInstance(mContext).getWritableDatabase());
			exercise.name = exerciseName;
			exercise.number = exerciseDict.get("number").toString();
			exercise.description = exerciseDict.get("description").toString();
			exercise.comment = exerciseDict.get("comment").toString();
			exercise.limbs = exerciseDict.get("limbs").toString();
			exercise.setPrimaryMuscles(exerciseDict.get("primaryMuscles").toString());
			exercise.setSecondaryMuscles(exerciseDict.get("secondaryMuscles").toString());
			exercise.imageName = exerciseDict.get("imageName").toString();
			exercise.area = exerciseDict.get("area").toString();
			exercise.type = exerciseDict.get("type").toString();
			exercise.equipment = exerciseDict.get("equipment").toString();
			exercise.difficulty = exerciseDict.get("difficulty").toString();
			exercise.stretch = Boolean.valueOf(exerciseDict.get("stretch").toString());
			exercise.isUser = true;
			exercise.hasWeight = Boolean.valueOf(exerciseDict.get("hasWeight").toString());
			exercise.save();
			
			// Workout entries that name the original exercise are pointed at the renamed one, so
			// the index lookup below finds the newly saved exercise.
			if (isOverwritten) {
				NSArray exercises = (NSArray)mWorkoutDict.get("exercises");
				for (int j = 0; j < exercises.count(); j++) {
					NSDictionary exerciseDict2 = (NSDictionary)exercises.objectAtIndex(j);
					if (exerciseDict2.get("exercise").toString().equals(exerciseDict.get("name").toString())) {
						exerciseDict2.put("exercise", exerciseName);
					}
				}
			}
		}
		
		// Reloaded so the exercise index includes the exercises just saved.
		DataHelper.getInstance().loadExercises();

		Workout workout = new Workout(DatabaseHelper.getInstance(mContext).getWritableDatabase());
		workout.name = mWorkoutDict.get("name").toString();
		workout.note = mWorkoutDict.get("note").toString();
		workout.userID = DataHelper.getInstance().getCurrentUser().identifier;
		NSArray exercisesDict = (NSArray)mWorkoutDict.get("exercises");

		for (int i = 0; i < exercisesDict.count(); i++) {
			NSDictionary exerciseDict = (NSDictionary)exercisesDict.objectAtIndex(i);
			
			WorkoutExercise exercise = new WorkoutExercise(DatabaseHelper.getInstance(mContext).getWritableDatabase());
			
			// The lookup uses the lowercased name; when nothing matches, the entry keeps no
			// exercise but is still added with its note and sets.
			Exercise ex = DataHelper.getInstance().getExercisesIndex().get(exerciseDict.get("exercise").toString().toLowerCase());
			if (ex != null) {
				exercise.exercise = DataHelper.getInstance().getExercisesIndex().get(exerciseDict.get("exercise").toString().toLowerCase());
			}
			exercise.note = exerciseDict.get("note").toString();

			NSArray setsDict = (NSArray)exerciseDict.get("sets");
			
			for (int j = 0; j < setsDict.count(); j++) {
				NSDictionary setDict = (NSDictionary)setsDict.objectAtIndex(j);
				Set set = new Set(DatabaseHelper.getInstance(mContext).getWritableDatabase());
				set.repeats = Integer.valueOf(setDict.get("repeats").toString());
				// Commas become dots, so 12,5 parses as 12.5; a non-numeric value in any of these
				// fields throws a NumberFormatException out of this method.
				set.weight = Float.valueOf(setDict.get("weight").toString().replace(",", "."));
				set.weightType = setDict.get("weightType").toString();
				set.hasWeight = Boolean.valueOf(setDict.get("hasWeight").toString());
				set.limbs = setDict.get("limbs").toString();
				set.heart = Integer.valueOf(setDict.get("heart").toString());
				set.orderID = Integer.valueOf(setDict.get("orderID").toString());

				exercise.addSet(set);
			}
			
			workout.addExercise(exercise);
		}
		
		// Same suffix scheme as for exercises: with an existing Legs, the import is named Legs
		// (1).
		String name = workout.name;
		int index = 1;
		for (Workout w : DataHelper.getInstance().getWorkouts()) {
			if (w.name.equals(name)) {
				name = String.format("%s (%d)", workout.name, index++);
			}
		}		
		workout.name = name;
		
		workout.isUser = true;
		// Placed after the existing workouts; with 3 existing, orderID is 4.
		workout.orderID = DataHelper.getInstance().getWorkouts().size() + 1;
		workout.save();
		
		if (mListener != null) {
			mListener.onImport(workout);
		}
	}
	
	private void showImportAlert() {
		// r is 0 when every exercise is available, 1 when none are and -1 when only some are.
		int r = homeExercisesCount();
		
		if (r == 0) {
			importWorkout();
		}
		else {
			if (r == 1) {
				// With nothing available, the user can only cancel or open the store.
				ContextThemeWrapper ctx = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(mContext.getString(R.string.attention));
				builder.setMessage(mContext.getString(R.string.workouts_import_no_exercises));
				builder.setPositiveButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNegativeButton(mContext.getString(R.string.extra_exercises), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EventService.getInstance().post("OpenStore", null);
					}
				});
				builder.show();			
			}
			else {
				final NSArray exercises = (NSArray)mWorkoutDict.get("exercises");
				
				ContextThemeWrapper ctx = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(mContext.getString(R.string.attention));
				builder.setMessage(mContext.getString(R.string.workouts_import_no_exercises));
				builder.setPositiveButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNegativeButton(mContext.getString(R.string.store), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EventService.getInstance().post("OpenStore", null);
					}
				});
				builder.setNeutralButton(mContext.getString(R.string.import_without_home), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Two passes are made because the NSArray is sized before it is filled:
						// the first counts available entries, the second copies them in order. For
						// example, 3 entries with the middle one missing give an array of 2
						// holding the first and third.
						int nExercises = 0;
						int k = 0;
						for (int j = 0; j < exercises.count(); j++) {
							NSDictionary exerciseDict = (NSDictionary)exercises.objectAtIndex(j);
							if (isBundled(exerciseDict) || DataHelper.getInstance().getExercisesIndex().get(exerciseDict.get("exercise").toString().toLowerCase()) != null) {
								nExercises++;
							}
						}

						NSArray nexercises = new NSArray(nExercises);							
						for (int j = 0; j < exercises.count(); j++) {
							NSDictionary exerciseDict = (NSDictionary)exercises.objectAtIndex(j);
							if (isBundled(exerciseDict) || DataHelper.getInstance().getExercisesIndex().get(exerciseDict.get("exercise").toString().toLowerCase()) != null) {
								nexercises.setValue(k++, exerciseDict);
							}
						}
						
						// The filtered list replaces the workout's exercises before importWorkout
						// reads them.
						mWorkoutDict.put("exercises", nexercises);
						importWorkout();
					}
				});
				builder.show();							
			}
		}
	}

	// the sender's own exercises come in the file
	private boolean isBundled(NSDictionary exerciseDict) {
		// The entry's exercise name is matched exactly, including case, against every bundled
		// exercise name, unlike the lowercased index lookups; an empty bundle gives false.
		boolean bundled = false;
		for (int j = 0; j < mExercises.count(); j++) {
			bundled |= ((NSDictionary)mExercises.objectAtIndex(j)).get("name").toString().equals(exerciseDict.get("exercise").toString());
		}
		return bundled;
	}

	/**
	 * Counts workout entries whose exercise is bundled or already indexed. It returns 1 when none
	 * are, -1 when some but not all are, and 0 when all are. For example, 4 entries with 3
	 * available give -1, and a workout with no entries gives 1.
	 */
	private int homeExercisesCount() {
		int i, count;
		
		NSArray exercises = (NSArray)mWorkoutDict.get("exercises");
		count = exercises.count();
		int exCount = 0;
		
		for (i = 0; i < exercises.count(); i++) {
			NSDictionary exerciseDict = (NSDictionary)exercises.objectAtIndex(i);
			
			if (isBundled(exerciseDict) || DataHelper.getInstance().getExercisesIndex().get(exerciseDict.get("exercise").toString().toLowerCase()) != null) {
				exCount++;
			}			
		}
		
		if (exCount == 0) {
			return 1;
		}
		else {
			if (count > exCount) {
				return -1;
			}
			else {
				return 0;
			}
		}		
	}
}
