package se.zenmelix.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Rotator knob UI object for volume and other controls
 */
@SuppressLint("ClickableViewAccessibility")
public class RotatorKnob extends RelativeLayout implements View.OnTouchListener {
	private ImageView _ivRotor;
	private float _scaleWidth;
	private float _scaleHeight;
	private Bitmap _bmpRotor;
	private int _speedScale = 3;    // how fast to scroll
	private RotatorKnobListener _listener;
	private int                 _pointerId = 0;
	private VelocityTracker     _velocityTracker = null;
	private List<Double>        _velocityList = new ArrayList<Double>();
	private List<Double>        _velocityAvgList = new ArrayList<Double>();
	private float               _lastPosDegrees = 0f;
	private double _velocity = 0;

	public interface RotatorKnobListener {
		public void onRotate(int velocity, boolean direction);
	}
	// base class with a background bitmap and foreground bitmap
	// rotating foreground support for us
	@SuppressLint("ClickableViewAccessibility")
	public RotatorKnob(Context context, int back, int rotor, int w, int h) {
		super(context);

		ImageView ivBack = new ImageView(context);
		ivBack.setImageResource(back);
		RelativeLayout.LayoutParams lp_ivBack = new RelativeLayout.LayoutParams(w, h);
		lp_ivBack.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(ivBack, lp_ivBack);

		Bitmap src = BitmapFactory.decodeResource(context.getResources(), rotor);
		_scaleWidth = (float) w / src.getWidth();
		_scaleHeight = (float) h / src.getHeight();

		/** 
		 * Scaling of bitmaps is done only ONCE during the state of the application 
		 * Image scaling is a expensive operation for Android, so we load the image 
		 * resource and scale them 
		 */  
		Matrix matrix = new Matrix();
		matrix.postScale(_scaleWidth, _scaleHeight);
		_bmpRotor = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

		_ivRotor = new ImageView(context);
		_ivRotor.setImageBitmap(_bmpRotor);

		RelativeLayout.LayoutParams lp_ivKnob = new RelativeLayout.LayoutParams(w, h);
		lp_ivKnob.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(_ivRotor, lp_ivKnob);
		SetState(false);

		setOnTouchListener(this);
	}
	/**
	 * show knob image, the state is not used
	 * @param push
	 */
	public void SetState(boolean push) {
		_ivRotor.setImageBitmap(_bmpRotor);
	}
	/**
	 * Speed is |vx|+|vy| in pixels per second. A sample more than five times any of the last five
	 * raw samples is left out of the average. Example: raw 10,12,11 then 80 gives 80 > 5*10, so
	 * the average stays 11.
	 */
	private void handleVelocity(){
		if (_velocityTracker != null) {
			_velocityTracker.computeCurrentVelocity(1000);
			float vx = VelocityTrackerCompat.getXVelocity(_velocityTracker, _pointerId);
			float vy = VelocityTrackerCompat.getYVelocity(_velocityTracker, _pointerId);
			double velocity_raw = Math.abs(vx) + Math.abs(vy);
			/// keep average of last 5 velocities
			if (_velocityList.size() < 5) {
				_velocityList.add(velocity_raw);
			} else {
				_velocityList.remove(0);
				_velocityList.add(velocity_raw);
			}

			// check for anomalies
			boolean found_anomaly = false;
			for (int i = 0; i < _velocityList.size(); i++) {
				// The new sample is already in the list, so it is compared against itself too;
				// that never trips because v > 5v is false for positive v.
				if (velocity_raw > (_velocityList.get(i) * 5)) {
					found_anomaly = true;
					break;
				}
			}
			if (!found_anomaly) {
				if (_velocityAvgList.size() < 5) {
					_velocityAvgList.add(velocity_raw);
				} else {
					_velocityAvgList.remove(0);
					_velocityAvgList.add(velocity_raw);
				}
				_velocity = 0;
				for (int i = 0; i < _velocityAvgList.size(); i++)
					_velocity += _velocityAvgList.get(i);
				// Mean of up to five accepted samples; the list is non-empty here because a sample
				// was just added.
				_velocity = _velocity / _velocityAvgList.size();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int index = event.getActionIndex();
		final int action = event.getActionMasked();
		_pointerId = event.getPointerId(index);
		
		switch (action) {
		// A new touch clears both histories so speed from the previous gesture is not averaged in.
		case MotionEvent.ACTION_DOWN :
			if (_velocityTracker == null) {
				// Retrieve a new VelocityTracker object to watch the velocity
				// of a motion.
				_velocityTracker = VelocityTracker.obtain();
			} else {
				// Reset the velocity tracker back to its initial state.
				_velocityTracker.clear();
			}
			// clear lists
			_velocityList.clear();
			_velocityAvgList.clear();
			// Add a user's movement to the tracker.
			_velocityTracker.addMovement(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP :
			if (_velocityTracker != null) {
				try {
					// Return a VelocityTracker object back to be re-used by others.
					_velocityTracker.recycle();
					_velocityTracker = null;
				}
				catch (Exception e) {
					Log.e("ROTOR", e.getMessage());
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (_velocityTracker != null) {
				// Add a user's movement to the tracker.
				_velocityTracker.addMovement(event);
				handleVelocity();
				// Touch point normalised to 0..1 across the view, then mirrored, before converting
				// to an angle around the centre.
				float x = event.getX() / getWidth();
				float y = event.getY() / getHeight();
				float rotDegrees = _cartesianToPolar(1f - x, 1f - y);
				if (!Float.isNaN(rotDegrees))  {
					// atan2 gives -180..180; shifted to 0..360 so the direction test compares on
					// one range.
					if (rotDegrees < 0f)
						rotDegrees += 360f;
					setRotorPosAngle(rotDegrees);
					if (_listener != null) {
						
						// Direction is true when the angle grew since the last move; crossing 360
						// to 0 reports the opposite direction for that one step.
						_listener.onRotate((int)_velocity, 
										   (_lastPosDegrees < rotDegrees));
					}
					_lastPosDegrees = rotDegrees;					
				}
			}
			break;
		}
		return true;
	}
	/**
	 * get absolute rotation point of touch x,y
	 * @param x
	 * @param y
	 * @return rotation in degrees
	 */
	private float _cartesianToPolar(float x, float y) {
		// Angle of the point around the view centre (0.5, 0.5), negated to match View rotation.
		return (float) -Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));
	}
	/**
	 * set new rotor position
	 * @param deg
	 */
	public void setRotorPosAngle(float deg) {
		float rot = 0;
		if (deg <=180)
			rot = deg;
		else
			rot = deg-360;
		_ivRotor.setRotation(rot);
	}
	/**
	 * set new rotor position
	 * @param percentage
	 */
	public void setRotorPercentage(int percentage) {  
		// percentage is scaled to degrees
		final int posDegree = (_speedScale * percentage) - 180;
		int sposDegree = posDegree;
		if (posDegree < 0) 
			sposDegree +=360;
		setRotorPosAngle(sposDegree);
	}

	public void SetListener(RotatorKnobListener listener) {
		this._listener = listener;
	}
}
