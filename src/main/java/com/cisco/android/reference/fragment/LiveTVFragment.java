package com.cisco.android.reference.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.CustomScrollView;
import com.cisco.android.reference.helper.CustomScrollView.ScrollViewListener;
import com.cisco.android.reference.helper.FavouriteButton;
import com.cisco.android.reference.helper.SelectorAdapter;
import com.cisco.android.reference.helper.WishListCache;
import com.cisco.android.reference.model.Channel;
import com.cisco.android.reference.model.Program;
import com.cisco.android.reference.model.Region;
import com.cisco.android.reference.playback.PlayerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment for providing Live TV content
 */
public class LiveTVFragment extends ListFragment implements Observer {

	//For date formatting
	private static final SimpleDateFormat _dateFormat =new SimpleDateFormat("hh:mm a");

	/**
	 * These statics outlive any one fragment instance and the view hierarchy, so selection and
	 * queued playback survive rotation. _isFirstRun stays false for the rest of the process.
	 */
	private static boolean _isFirstRun = true;
	private static boolean _launchPlaybackOnLogin = false;

	private static Boolean _programShowingBeforeRotation = false;
	private static Channel _selectedChannel;
	private static Channel _channelToPlayOnLogin; 
	private static Program _selectedProgram;
	private static View _selectedView;
	private static Map<String, Boolean> _entitledChannels;
	//The currently available channels
	private ArrayList<Channel> _channels;
	//The channel regions
	private ArrayList<Region> _regions;
	//The view group for program details
	private View _programDetailsView;
	private ProgressBar _progressBar;
	//The view group that shows the program time slots
	private LinearLayout _timeSlotLayout;
	private Spinner _regionSpinner;
	private Date _startDate;
	private Date _endDate;
	private Date _currentDate;
	private Button _dateButton;
	
	private int _currentRegionIndex;

	
	//Used to check whether other audio is already playing
	private AudioManager manager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Changes the default locale for the whole process. _dateFormat is not affected, because
		// it took the default locale when the class was loaded.
		Locale.setDefault(new Locale("es", "MX"));
		
	
		
		super.onCreate(savedInstanceState);

		RemoteInterface.getDefaultInterface().addObserver(this);
		
		// The retained instance keeps _channels, _regions and the dates across rotation. onCreate
		// does not run again then, so the observer is registered once; onDestroy removes it.
		this.setRetainInstance(true);
		
		//Calendar object allows for date/time manipulation
		Calendar calendar=Calendar.getInstance();

		//Get the current minute value
		int unroundedMinutes = calendar.get(Calendar.MINUTE);

		//Round the minutes down to the current 30 minute block
		//so the block is not only showing partially
		int mod = unroundedMinutes % 30;
		// Only minutes are floored, for example 14:47 becomes 14:30. Seconds and milliseconds are
		// kept.
		calendar.add(Calendar.MINUTE, -mod);
		
		//Set the EPG (program guide) range from 10 hours before to 6 hours after the current 30 minute block
		_currentDate = calendar.getTime();
		// The window is 16 hours, which is 32 half-hour slots. The l suffix keeps the arithmetic
		// in long.
		_startDate = new Date(_currentDate.getTime() - 10 * 60 * 60 * 1000l);
		// 06 is an octal literal and equals 6.
		_endDate = new Date(_currentDate.getTime() + 06 * 60 * 60 * 1000l);
		
		//Get the list of available regions
		RemoteInterface.getDefaultInterface().getRegions(new RemoteInterface.CompletionHandler<ArrayList<Region>>() {
			@Override
			public void onCompletion(ArrayList<Region> results) {
				if(results != null) {
					_regions=results;
					//Load the "region spinner" with the list of regions
					setRegionsSpinner();

				}
			}
		});
	}
	
	/**
	 * Moves the minutes down to :00 or :30 (14:47 becomes 14:30, 14:12 becomes 14:00), and exactly
	 * :30 is left as is. It changes the given Date in place and returns the same object. Null is
	 * returned unchanged.
	 */
	private Date roundToNearestHalfHour(Date date) {
		if (date != null)
		{
			if (date.getMinutes() > 30)
				date.setMinutes(30);
			else if (date.getMinutes() < 30)
			{
				date.setMinutes(00);
			}
		}
		return date;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void performQueuedPlayback() {
		//Launch queued channel playback if valid
		if (_launchPlaybackOnLogin && this.isVisible()) {
			if (RemoteInterface.getDefaultInterface().isLoggedIn()) {
				_launchPlaybackOnLogin = false;
				if (_channels != null) {
					for (Channel channel : _channels) {
						if (channel.getStationCode() != null) {
							// Swaps the queued channel for the freshly loaded instance with the
							// same station code. If none matches, the stored instance is played.
							if (_channelToPlayOnLogin != null && _channelToPlayOnLogin.getStationCode() != null) {
								if (channel.getStationCode().equals(_channelToPlayOnLogin.getStationCode())) {
									_channelToPlayOnLogin = channel;
									break;
								}
							}
						}
					}
				}
				playChannel(_channelToPlayOnLogin);
			}
		}
	}
	
	private void updateOpenProgramDetails() {
		//Update add program details after rotation
		if (_channels != null) {
			// Channel objects are replaced on every load, so the selection is matched again by
			// station code.
			for (Channel channel : _channels) {
				if (channel.getStationCode() != null) {
					if (_selectedChannel != null && _selectedChannel.getStationCode() != null) {
						if (channel.getStationCode().equals(_selectedChannel.getStationCode())) {
							_selectedChannel = channel;
							break;
						}
					}
				}
			}
		}
		// Only reopens details that were open when the view was last torn down.
		if (_programShowingBeforeRotation) {
			selectProgram(_selectedProgram, _selectedChannel, _selectedView);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		//Get the channels -- indirectly via regions -- from remote interface
		try {
			// Called by RemoteInterface whenever it notifies observers, for example after login.
			// Any exception is printed and dropped.
			refreshChannels();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Refresh the channels from the remote interface
	private void refreshChannels() {
		// _progressBar is set only in onCreateView, so this skips refreshes before a view exists.
		if (_progressBar != null && this.getActivity() != null && this.isVisible() && !this.isDetached() && this.getListView() != null && RemoteInterface.getDefaultInterface() != null) {
			
			//Check if regions are present
			if(_regions!=null && _regions.size()!=0) {
				//Show progress indicator
				_progressBar.setVisibility(View.VISIBLE);
				this.getListView().setVisibility(View.INVISIBLE);

				// _currentRegionIndex must stay a valid index into _regions.
				RemoteInterface.getDefaultInterface().getChannelsForRegion(_regions.get(_currentRegionIndex), new RemoteInterface.CompletionHandler<ArrayList<Channel>>() {

					@Override
					public void onCompletion(ArrayList<Channel> results) {

						if (LiveTVFragment.this.getActivity() == null) {
							return;
						}
						if(results!=null) {
							_channels=results;
							//sort channels into numerical order
							Collections.sort(_channels, new Comparator<Channel>() {
								@Override
								public int compare(Channel lhs, Channel rhs) {
									// Sorts ascending by channel number.
									return Integer.valueOf(lhs.getChannelNumber()).compareTo(Integer.valueOf(rhs.getChannelNumber()));
								}

							});

							// Programs are requested before queued playback and detail restore,
							// which both work on the reloaded _channels.
							getPrograms();
							
							performQueuedPlayback();

							//Update open program details screen after channel names populated
							updateOpenProgramDetails();

						} else {
							if( _progressBar != null && LiveTVFragment.this.getListView() != null) {
								_progressBar.setVisibility(View.GONE);
								LiveTVFragment.this.getListView().setVisibility(View.VISIBLE);
							}
							Toast.makeText(getActivity(), LiveTVFragment.this.getActivity().getResources().getString(R.string.no_programs), 10000).show();
						}
					}
				});
			} else {
				// With no regions, they are fetched first. Filling the spinner then triggers the
				// channel load through its selection listener.
				RemoteInterface.getDefaultInterface().getRegions(new RemoteInterface.CompletionHandler<ArrayList<Region>>() {
					@Override
					public void onCompletion(ArrayList<Region> results) {
						if(results != null) {
							_regions=results;
							//Load the "region spinner" with the list of regions
							setRegionsSpinner();
						}
					}
				});
			}
		}
	};


	//The ListFragment framework unfortunately does not provide an X/Y scrolling
	//view needed for the EPG
	// Instead use the Android layout xml file approach with ScrollViews
	// Also add OnScrollChangedListeners to synchronize
	// the horizontal scrollviews (the EPG and the "time row")
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View ret = inflater.inflate(R.layout.livetv_main, container, false);

		//Show/hide these views as necessary
		_progressBar =(ProgressBar) ret.findViewById(R.id.progress_bar);
		_regionSpinner =(Spinner) ret.findViewById(R.id.region_spinner);

		//View group whose children are time slot text views (e.g. 8am, 8:30am etc.)
		_timeSlotLayout =(LinearLayout)ret.findViewById(R.id.time_slot_layout);
		//These are the program details that will show when the user taps on a program
		_programDetailsView =ret.findViewById(R.id.program_details);

		_dateButton=(Button)ret.findViewById(R.id.date_button);
		if(_currentDate!=null) {
			SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd", new Locale("es", "MX"));
			_dateButton.setText(format.format(_currentDate));
		}
		_dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				//Selecting new time/date for program guide
				setTime();
			}
		});
		//Add OnScrollChangedListener to keep the row of time slots horizontally in sync with
		//the overall EPG grid.
		CustomScrollView scrollView = (CustomScrollView) _timeSlotLayout.getParent();
		// Position -1 matches no row, so every row follows the time row.
		scrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx,
					int oldy) {
				//Scroll other views to same position
				updateScrollViews(-1, scrollView);
			}
		});

		//Load the region spinner with available regions
		if(_regions != null) {
			setRegionsSpinner();
		}

		// selectProgram returns early while the fragment is not visible or no list adapter is set.
		// In that case updateOpenProgramDetails reopens the details after loading.
		if (_programShowingBeforeRotation) {
			selectProgram(_selectedProgram, _selectedChannel, _selectedView);
		}

		return ret;
	}

	//Load a spinner with region names from model data
	private void setRegionsSpinner() {

		if(_regions==null || _regions.size()<=0 || _regionSpinner==null || RemoteInterface.getDefaultInterface()==null || getActivity() == null) {
			return;
		}
		SelectorAdapter<CharSequence> arrayAdapter=new SelectorAdapter<CharSequence>(getActivity(), R.layout.spinner_item_livetv);

		for(Region region: _regions) {
			arrayAdapter.add(region.getName());
		}


		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_regionSpinner.setAdapter(arrayAdapter);
		_regionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {				
				// The spinner also reports its initial selection. If channels for this region are
				// already loaded, for example after rotation, the grid is rebuilt without a
				// network request.
				if (_channels != null && _currentRegionIndex == pos) {
					
					setTimeSlots();
					LiveTVFragment.this.setListAdapter(new ChannelArrayAdapter(_channels));

					//Scroll horizontal scroll views to right time
					scrollToRightTime();

				} else {
					_progressBar.setVisibility(View.VISIBLE);
					LiveTVFragment.this.getListView().setVisibility(View.INVISIBLE);
					
					// The index is updated before the request because getPrograms reads the region
					// from it.
					_currentRegionIndex = pos;
					
					RemoteInterface.getDefaultInterface().getChannelsForRegion(_regions.get(pos), new RemoteInterface.CompletionHandler<ArrayList<Channel>>() {

						@Override
						public void onCompletion(ArrayList<Channel> results) {

							if (LiveTVFragment.this.getActivity() == null) {
								return;
							}
							if(results!=null) {
								_channels=results;

								//sort channels into numerical order
								Collections.sort(_channels, new Comparator<Channel>() {
									@Override
									public int compare(Channel lhs, Channel rhs) {
										return Integer.valueOf(lhs.getChannelNumber()).compareTo(Integer.valueOf(rhs.getChannelNumber()));
									}

								});
								
								getPrograms();

							} else {
								//Hide progress bar and show empty collection
								_progressBar.setVisibility(View.GONE);
								LiveTVFragment.this.getListView().setVisibility(View.VISIBLE);
								//no channels - no programs...
								Toast.makeText(getActivity(), LiveTVFragment.this.getActivity().getResources().getString(R.string.no_programs), 10000).show();
								
							}
						}								
					});
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

		_regionSpinner.setVisibility(View.VISIBLE);


	}

	//Get the program pointer data from the remote interface
	private void getPrograms() {
		//Show progress indicator
		if(getView() != null) {
			// getView is null before onCreateView and after the view is destroyed.
			_progressBar.setVisibility(View.VISIBLE);
			LiveTVFragment.this.getListView().setVisibility(View.INVISIBLE);
		}

		//Check if channels are present
		if (_channels != null) {
			
			// Clears programs from the previous window so rows do not mix old and new listings.
			for(Channel ch : _channels) {
				ch.clearPrograms();
			}
			
			//In the model all programs for a channel are in the channel object
			//Use getProgramsForRegion() method from remote interface and pass in the region, channels,
			//start date, end date and completion handler to load programs
			RemoteInterface.getDefaultInterface().getProgramsForRegion(_regions.get(_currentRegionIndex),_channels, _startDate, _endDate, new RemoteInterface.CompletionHandler<ArrayList<Channel>>() {

				@Override
				public void onCompletion(ArrayList<Channel> results) {
							if (LiveTVFragment.this.getActivity() == null) {
								return;
							}
							if (results!=null) {
								_channels=results;
								int programCount = 0;
								for (Channel channel : _channels) {
									List<Program> programs = channel.getPrograms();
									if( programs!=null && programs.size() > 0) {
										programCount++;
										Date d = programs.get(0).getStartDate();
										// Widens the window to cover the loaded listings, using
										// the first program's start and the last program's end.
										// A copy is rounded, so the program keeps its own times.
										// Example: a first program at 03:47 with the window
										// starting at 04:30 gives a start of 03:30.
										if (_startDate.after(d)) {
											_startDate = new Date(d.getTime());
											_startDate = roundToNearestHalfHour(_startDate);
										}

										d = programs.get(programs.size() - 1).getEndDate();
										if (_endDate.before(d)) {
											_endDate = new Date(d.getTime());
											_endDate = roundToNearestHalfHour(_endDate);
										}

									}
								}
								
								// programCount counts channels that have programs, not programs.
								if (programCount == 0) {
									//no channels - no programs...
									Toast.makeText(getActivity(), LiveTVFragment.this.getActivity().getResources().getString(R.string.no_programs), 10000).show();
								}
								
								//Once done loading programs, populate the grid
								if (LiveTVFragment.this.getActivity() != null) {

									//get the fav status icons synched as we now have data
									WishListCache.synchWishList();

									//Set time slots now that we know _startDate and _endDate)
									setTimeSlots();

									//Using typical list adapter pattern to populate EPG "grid"
									//Uses a ListView to get view recycling
									LiveTVFragment.this.setListAdapter(new ChannelArrayAdapter(_channels));
									//Scroll to the current time once the scroll views are rendered
									if(getView() != null) {
										scrollToRightTime();
									}

									//Update open program details screen
									updateOpenProgramDetails();

								}
							} else {
								//no channels - no programs...
								Toast.makeText(getActivity(), LiveTVFragment.this.getActivity().getResources().getString(R.string.no_programs), 10000).show();
							}
						}
			});
		}
	}
	
	private void scrollToRightTime() {
		// The post runs after the current layout pass, once the scroll views have content to
		// scroll. It also hides the progress bar shown while loading.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int width = (int) getResources().getDimension(R.dimen.livetv_time_width);
				// The cast applies to the millisecond difference. That difference fits in an int
				// only for windows shorter than about 24 days. Example: 10 hours is 36,000,000 /
				// 1,800,000 = 20 slots, times the slot width.
				int xPos = (int) (_currentDate.getTime() - _startDate.getTime()) / (30 * 60* 1000) * (width);
				((HorizontalScrollView) _timeSlotLayout.getParent()).scrollTo(xPos, 0);
				updateScrollViews(-1, (View) _timeSlotLayout.getParent());
				//Hide progress bar and show collection view
				_progressBar.setVisibility(View.GONE);
				LiveTVFragment.this.getListView().setVisibility(View.VISIBLE);
			}
		}, 1);
	}

	//Custom list adapter using ListFragment, using ListView directly means that only the rows
	// currently visible are instantiated Views -- a big plus for performance
	private class ChannelArrayAdapter extends ArrayAdapter<Channel> {

		public ChannelArrayAdapter(ArrayList<Channel> channels) {
			//Application context and layout must be passed into the constructor in
			//Android ArrayAdapter implementations
			super(LiveTVFragment.this.getActivity(), R.layout.livetv_cell, R.id.channel_name,channels);
		}

		@Override
		//The workhorse of the ListView recylcing mechanics, basically if the view
		//passed in (parameter named "rowView") is supposed to make a new view,
		//it's null, otherwise we should just
		//replace the content.
		public View getView(final int position, View rowView, ViewGroup parent) {
			//The convertView is recycled, if you are not
			//recycling you can inflate a new view, but your app performance
			//will suffer...
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The scroll listener is attached only when a row is first inflated. It looks up the
			// row's current child index on each scroll, as the row is reused for other positions.
			if(rowView==null) {
				//Inflate the xml layout file
				rowView=inflater.inflate(R.layout.livetv_cell, null);

				//Not too worried about Views stopping at the edge of the screen
				//naturally, but it's good to eliminate as many visual clues as
				//possible to imitate a "larger than the screen" canvas
				CustomScrollView scrollView=(CustomScrollView)rowView.findViewById(R.id.channel_scrollview);
				scrollView.setScrollViewListener(new ScrollViewListener() {
					@Override
					public void onScrollChanged(CustomScrollView scrollView,
							int x, int y, int oldx, int oldy) {
						//When the (the same row) horizontal scroll view is scrolled, update the horizontal scrollviews 
						//of the other rows of the EPG		
						ListView listView = getListView();
						updateScrollViews(listView.getPositionForView(scrollView) - listView.getFirstVisiblePosition(), scrollView);
					}
				});			
			}


			final Channel channel=getItem(position);
			if( channel!=null) {
				ImageView imageView=(ImageView)rowView.findViewById(R.id.channel_image);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playChannel(channel);
					}
				});

				//Add a helper class to download images (cached if possible)
				ImageDownloader.download(channel.getImageUrl(),imageView);
				TextView txt=(TextView)rowView.findViewById(R.id.channel_name);

				//Use stationCode instead of channel name
				//to display channel name below thumbnail.
				txt.setText(channel.getStationCode());

				txt.setGravity(Gravity.CENTER);

				//If there are program listings, add views for them to the main ListView
				if(channel.getPrograms()!=null) {

					RelativeLayout programLayout=(RelativeLayout)rowView.findViewById(R.id.channel_programs);

					//Add views for each program
					LiveTVFragment.this.setChannel(channel,programLayout);
				}
				
				FavouriteButton fb = (FavouriteButton)rowView.findViewById(R.id.favourite_button);

				// if we have a favourite button then set the channel and state
				if ( fb != null ) {
					fb.setProduct(channel, false, false);
				}

			}



			return rowView;
		}

	}
	//End custom ListView adapter subclass


	//Actual view manipulation to place a program over the time slots as panels
	private void setChannel(final Channel channel, RelativeLayout layout) {

		//Empty out the group view
		layout.removeAllViews();

		//Determines the width of a 30 min time slot in pixels, roughly set to 
		//width of time slot screen layout to align
		int widthTemp=(int) getResources().getDimension(R.dimen.livetv_time_width);
		//Adjust for five minutes blocks
		widthTemp=(widthTemp/6)*6;

		final int width = widthTemp;
		int blockSize=width/6;

		int totalWidth = (int) (_endDate.getTime()-_startDate.getTime())/(5 * 60* 1000)*blockSize;

		//Size the program layout to the full width of the time range
		layout.setLayoutParams(new FrameLayout.LayoutParams(totalWidth,FrameLayout.LayoutParams.MATCH_PARENT));
		final Resources res=getResources();

		LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		

		//Add view for each program within a channel
		//Basically takes all the programs within a channel and "lays them out"
		//on screen with the proper width to match the EPG time slots
		for(final Program program : channel.getPrograms()) {			
			View programView=inflater.inflate(R.layout.livetv_program_button, null);

			programView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the flag makes a second tap on the same program close the details
					// instead of reopening them.
					_programShowingBeforeRotation = false;
					selectProgram(program, channel,v);
				}
			});

			// Compared by identity, so only the same Program object, not a reloaded copy, is
			// highlighted.
			if(program==_selectedProgram) {
				programView.setBackgroundColor(res.getColor(R.color.deep_purple));
			}

			TextView txt=(TextView)programView.findViewById(R.id.program_title);
			txt.setText(program.getShortTitle());

			//Display program time information
			TextView timeText = (TextView)programView.findViewById(R.id.program_time);
			if (timeText!=null) {
				timeText.setText(getTimeString(program.getStartDate()));

			//Program description
				TextView txtShortDesc=(TextView)programView.findViewById(R.id.program_description);
				txtShortDesc.setText(program.getShortDescription());
			}
			//Add program to "cellView"/"programContainer"/"channel_programs"
			int blockWidth=program.getDuration() * 60 * 1000/(5*60*1000)*blockSize;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(blockWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
			//Compute correct left margin so programs line up with correct time slots
			lp.leftMargin = (int) (program.getStartDate().getTime() - _startDate.getTime()) / (5 * 60 * 1000) * blockSize;
			layout.addView(programView,lp);
		}
	}

	//Add top row time slots, etc. and set to width of EPG
	private void setTimeSlots() {


		//Empty out the group view
		_timeSlotLayout.removeAllViews();

		//Determines the width of a 30 min time slot in pixels, roughly set to 
		//width of display
		int widthTemp=(int) getResources().getDimension(R.dimen.livetv_time_width);
		// The same rounding as in setChannel keeps the header aligned with the program blocks.
		widthTemp=(widthTemp/6)*6;

		int width = widthTemp;
		Activity activity = getActivity();
		
		// A slot is width - 1 pixels of text plus a 1-pixel divider, so each slot spans exactly
		// width pixels.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width - 1, FrameLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(1, FrameLayout.LayoutParams.MATCH_PARENT);
		
		Resources r = getResources();
		//
		//  For each time slot add a TextView and a divider line to
		//  LinearLayout
		//
		Date timeSlot = _startDate;

		// Adds one slot per started half hour. If _endDate is not after _startDate, no slots are
		// added.
		while(timeSlot.before(_endDate)) {
			String timeString = getTimeString(timeSlot);

			TextView txt = new TextView(activity);
			txt.setLayoutParams(layoutParams);
			txt.setText(timeString);
			txt.setPadding(4, 4, 4, 4);
			txt.setTextColor(getResources().getColor(R.color.color3));
			
			_timeSlotLayout.addView(txt);
			View view1 = new View(activity);
			view1.setLayoutParams(layoutParams1);
			view1.setBackgroundColor(r.getColor(R.color.color1e));
			_timeSlotLayout.addView(view1);

			timeSlot = new Date(timeSlot.getTime() + 30 * 60 * 1000l);
		}
	}

	//Utility function to return the desired time string
	private String getTimeString(Date slotTime) {

		//Display lower-case time without the leading zero
		String timeString=_dateFormat.format(slotTime.getTime()).toLowerCase();
		// hh is zero-padded. For "07:30 pm" the zero and the last character are dropped and m is
		// appended, which gives "7:30 pm".
		if(timeString.substring(0,1).equals("0"))  {
			//Removes the leading zero and the last character, then appends "m"
			timeString=timeString.substring(1, timeString.length()-1)+"m";
		} else if(!timeString.substring(0,1).equals("1")) {
			//Appends "m" to the time text
			timeString=timeString+"m";
		}
		return timeString;
	}

	//Utility function to get shorter substring or instring, sometimes good to trim text in small UIs
	private String ellipsize(String instring, int maxchars) {
		String s = instring;

		// Strings longer than maxchars are cut and get "..." added, so 200 characters with a max
		// of 150 become 153. Null and shorter strings are returned unchanged.
		if(instring!=null && instring.length()>=maxchars) {
			if(instring.length()>maxchars) {
				s = instring.substring(0, maxchars);
				s=s+"...";
			}
		}
		return s;
	}

	private void selectProgram(Program program, final Channel channel, View view) {
		if(! isVisible() ||  getActivity() == null || this.getListAdapter() == null || getResources() == null) {
			return;
		}
		if(_selectedProgram!=null) {
			// A user tap on the open program closes it. Restore calls come with the flag set and
			// are never treated as a toggle.
			if(_selectedProgram==program && !_programShowingBeforeRotation) {
				//Unselect current program
				_programDetailsView.setVisibility(View.GONE);
				_selectedProgram=null;
				_programShowingBeforeRotation = false;
				return;	
			} 
			//Unselect current program
			((BaseAdapter) this.getListAdapter()).notifyDataSetChanged();
		}

		//Change view color to top level highlighted color
		_selectedView = view;
		_selectedProgram=program;
		_selectedChannel=channel;


		Resources res=getResources();
		view.setBackgroundColor(res.getColor(R.color.deep_purple));


		//
		//  Update detail image, title and description
		//
		ImageView imageView=
				(ImageView)_programDetailsView.findViewById(R.id.program_image);
		ImageDownloader.download(program.getImageUrl(),imageView);

		TextView txt=
				(TextView)_programDetailsView.findViewById(R.id.program_title);
		txt.setText(program.getShortTitle());

		//Program description
		TextView txtShortDesc=
				(TextView)_programDetailsView.findViewById(R.id.episode_description);
		txtShortDesc.setText(ellipsize(program.getShortDescription(),150));

		//Episode TItle
		TextView txtEpisodeTitle=
				(TextView)_programDetailsView.findViewById(R.id.episode_title);
		// Everything from here through the rating runs only when the layout has an episode title
		// view.
		if (txtEpisodeTitle!=null) {
			String value=res.getString(R.string.episode_title)+" ";
			String na_value=res.getString(R.string.not_available);
			if (program.getEpisodeTitle()!=null && program.getEpisodeTitle().length()>0) {
				value += program.getEpisodeTitle();
			} else {
				value += na_value;
			}
			txtEpisodeTitle.setText(value);
		

		//Episode Number
		TextView txtEpisodeNum=
				(TextView)_programDetailsView.findViewById(R.id.episode_number);
		value=res.getString(R.string.episode_number)+" ";
		if (program.getEpisodeNumber()!=null && program.getEpisodeNumber().length()>0) {
			value += program.getEpisodeNumber();
		} else {
			value += na_value;
		}
		value+=", ";
		value+=res.getString(R.string.season_number)+" ";
		if (program.getSeasonNumber()!=null && program.getSeasonNumber().length()>0) {
			value += program.getSeasonNumber();
		} else {
			value += na_value;
		}
		txtEpisodeNum.setText(value);

		//Genre
		TextView txtGenre=
				(TextView)_programDetailsView.findViewById(R.id.program_genre);
		value=res.getString(R.string.genres_tv)+" ";
		if (program.getGenres()!=null && program.getGenres().length()>0) {
			value += program.getGenres();
		} else {
			value += na_value;
		}
		txtGenre.setText(value);

		//Rating
		TextView txtRating=
				(TextView)_programDetailsView.findViewById(R.id.program_rating);
		value=res.getString(R.string.rating)+" ";
		if (program.getRating()!=null && program.getRating().length()>0) {
			value += program.getRating();
		} else {
			value += na_value;
		}
		txtRating.setText(value);
		}

		//
		//  Configure transport mechanics views for play/pause, etc.
		//
		Button watchButton=
				(Button)_programDetailsView.findViewById(R.id.watch_button);
		TextView loginTextView=
				(TextView)_programDetailsView.findViewById(R.id.login_to_watch_text);
		if (RemoteInterface.getDefaultInterface().isLoggedIn()){
			watchButton.setVisibility(View.VISIBLE);
			loginTextView.setVisibility(View.GONE);
		} else {
			watchButton.setVisibility(View.GONE);
			loginTextView.setVisibility(View.VISIBLE);
		}
		// Channels without entitlement offer a preview, which is hidden when the trailer URL is
		// not valid.
		if (channel.isEntitled()) {
			watchButton.setText(R.string.watch_channel);
		} else {
			watchButton.setText(R.string.preview);
			// don't show preview if there is no valid trailer URL
			String url = channel.getTrailerUrl();
			if(!URLUtil.isValidUrl(url) ) {
				watchButton.setVisibility(View.INVISIBLE);
			}

		}

		//Play the channel when the watch button is tapped
		watchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				playChannel(channel);

			}
		});

		//Make details visible for selected program
		_programDetailsView.setVisibility(View.VISIBLE);
		// Marks the details as open so they are restored after rotation or reload.
		_programShowingBeforeRotation = true;
	}

	public void playChannel(Channel channel) {
		manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE); 
		//Handle both "Preview" -- actually just a trailer and "Watch" -- actually
		//show a live HLS content stream.
		if (!RemoteInterface.getDefaultInterface().isLoggedIn() && getActivity() != null) {
			//Ask the user to sign in and queue the playback until then
			((AndroidReferenceSolutionActivity) getActivity() ).signInClicked(null);
			// Playback is queued until login. performQueuedPlayback starts it after the next
			// channel refresh.
			_launchPlaybackOnLogin = true;
			_channelToPlayOnLogin = channel;
		} else {
			String trailerUrlStr = channel.getTrailerUrl();
			// Entitled channels play the live HLS stream. Otherwise the trailer URL is used.
			if(channel.isEntitled()) {
				trailerUrlStr = channel.geturlHls();
			}

			if(URLUtil.isValidUrl(trailerUrlStr) ) {
				// Playback is refused while other audio is playing.
				if(manager.isMusicActive()){
				Toast.makeText(getActivity(), "Por favor, detener el reproductor otra corriendo", Toast.LENGTH_LONG).show();
				}else if(channel.isEntitled()){
				PlayerManager.playContent(getActivity(), channel);
				}else{
				// Preview: the trailer checked above, not the live stream
				PlayerManager.playContent(getActivity(), trailerUrlStr);
				}
			} else {
				Toast.makeText(LiveTVFragment.this.getActivity(), LiveTVFragment.this.getActivity().getResources().getString(R.string.invalid_trailer_url), 12000).show();
			}
		}
	}

	private void setTime() {

		DateTimePickerFragment.showWithDate(null, getActivity(), new DateTimePickerFragment.DateListener() {
			@Override
			public void onDateSelected(Date selectedDate) {
				Locale.setDefault(new Locale("es", "MX"));
				//set the current date which is the start date here at lifetimefragment
				_currentDate = selectedDate;
				// A picked date gets a window from 2 hours before to 6 hours after it, and it is
				// not rounded to a half hour. getPrograms may widen this window further.
				_startDate = new Date(selectedDate.getTime() - 2 *  60 * 60 * 1000l);
				_endDate = new Date(selectedDate.getTime() + 06 * 60 * 60 * 1000l);
				
				SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd", new Locale("es", "MX"));
				_dateButton.setText(format.format(selectedDate));
				//Update time slots based on selected time
				getPrograms();

			}
		});

	}

	/**
	 * Resets the window to the current half hour with the same 10-hour/6-hour range as onCreate,
	 * replacing any date picked earlier.
	 */
	private void getTodaysEPGGrid() {
		//Calendar object allows for date/time manipulation
		Calendar calendar=Calendar.getInstance();

		//Get the current minute value
		int unroundedMinutes = calendar.get(Calendar.MINUTE);

		//Round the minutes down to the current 30 minute block
		//so the block is not only showing partially
		int mod = unroundedMinutes % 30;
		calendar.add(Calendar.MINUTE, -mod);
		
		//Set the EPG (program guide) range from 10 hours before to 6 hours after the current 30 minute block
		_currentDate = calendar.getTime();
		Locale.setDefault(new Locale("es", "MX"));
		
		_startDate = new Date(_currentDate.getTime() - 10 * 60 * 60 * 1000l);
		_endDate = new Date(_currentDate.getTime() + 06 * 60 * 60 * 1000l);
		SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd", new Locale("es", "MX"));
		
		if (_dateButton!=null) {
			_dateButton.setText(format.format(_currentDate));
		}
		
		//Update time slots based on selected time
		getPrograms();
		updateOpenProgramDetails();
	}


	private void updateScrollViews(int position, View scrollView) {

		if(this.getActivity() == null) {
			return;
		}

		//Reverse sync for horizontal scroll view
		ListView listView = getListView();
		int lastShownPosition = listView.getLastVisiblePosition();
		// getChildAt takes child indexes and returns null past the last child, hence the null
		// check. Index -1 matches no child, so every row is scrolled.
		for(int i = 0; i<= lastShownPosition; i++) {
			if(i!=position){
				View rowView = listView.getChildAt(i);
				if(rowView != null) {
					HorizontalScrollView sv=(HorizontalScrollView)rowView.findViewById(R.id.channel_scrollview);
					sv.scrollTo(scrollView.getScrollX(), scrollView.getScrollY());
				}
			}
		}
		// The time row is always synced, including when it is the source.
		HorizontalScrollView timeSlotSVH = (HorizontalScrollView) _timeSlotLayout.getParent();
		timeSlotSVH.scrollTo(scrollView.getScrollX(), scrollView.getScrollY());

	}
	
	@Override
	public void onResume() {
		// The first resume is skipped because onCreate has just set the window and started
		// loading. Later resumes jump back to the current time.
		if(!_isFirstRun) {
			getTodaysEPGGrid();
		} else {
			_isFirstRun = false;
		}
		super.onResume();
	};	

	@Override
	public void onDestroy() {
		super.onDestroy();
		RemoteInterface.getDefaultInterface().deleteObserver(this);
	}

}
