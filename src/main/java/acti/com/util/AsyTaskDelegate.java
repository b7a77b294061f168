/*
 * Runs an AsyTaskListener through AsyncTask. preExcutes() runs on the main thread,
 * doInBackgrounds() on a worker thread, then onPostExecutes() back on the main thread;
 * cancellation skips the later steps. executes() starts the task on the executor the caller
 * passes.
 */
package acti.com.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class AsyTaskDelegate extends AsyncTask<Void, Void, Void> {

	private AsyTaskListener listener;

	public AsyTaskDelegate(AsyTaskListener listener){

		this.listener = listener;

	}

	@Override
	protected void onPreExecute() {

		listener.preExcutes();

	}


	@Override
	protected Void doInBackground(Void... params) {

		if (isCancelled()) {
			return null;
		}

		listener.doInBackgrounds();

		return null;

	}


	@Override
	protected void onPostExecute(Void result) {

		if (isCancelled()) {
			return;
		}

		listener.onPostExecutes();

	}
	public void executes(Executor executor) {

		executeOnExecutor(executor);

	}

	/**
	 * Only doInBackgrounds() must be implemented; the other two hooks do nothing by default.
	 */
	public static abstract class AsyTaskListener{

		public void preExcutes(){}
		public abstract void doInBackgrounds();
		public void onPostExecutes(){}

	}

}
