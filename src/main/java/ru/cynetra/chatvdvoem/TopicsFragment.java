/*
 * Shows the current room's regular and top topic lists, a horizontal row of design options and a
 * slide-up bar for typing a new topic. The adapters come from the chat service: registerService
 * wires them up for the room held in the service's LiveData, the room observer in the options menu
 * swaps them when the room changes, and onStop detaches listeners and adapters. One shared
 * AdapterDataObserver on the top-topics adapter hides the top group when that list is empty. The
 * observerRegistered flag records whether that observer is attached, so every attach and detach
 * checks it first. A typed topic goes to validateTopic, and the verdict comes back through
 * onValidation, which either starts a chat or puts an error on the input.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import ru.cynetra.chatvdvoem.core.DesignOptions;

public class TopicsFragment extends CommonChatFragment implements TopicListener, DesignListener {

	/**
	 * Set only by registerService. onStop and the room popup use it without a null check, so a
	 * non-null service must have been registered before they run.
	 */
	private ChatService service;
	private RecyclerView recyclerViewTopTopics;
	private RecyclerView recyclerViewTopics;
	private RecyclerView recyclerViewTopicDesings;

	private View topTopicsGroup;
	private View newTopicBar;
	private ImageView toggleTopicBar;
	private SwitchCompat topSwitch;
	private EditText newTopicName;
	private SharedPreferences pref;

	/**
	 * Records which state the last open or close gave the new-topic bar: true means it sits at
	 * translationY 0, false means it is pushed down by panelSizeHide.
	 */
	private boolean isTopicBarShown = false;
	/**
	 * Code of the chosen design, passed to startNewChat when a typed topic is accepted; null means
	 * no design is chosen.
	 */
	private String lastClickedDesign;
	private TopicsFragmentModel model;
	private DesignTopicBuy designTopicBuy;

	/**
	 * Guards against registering the observer twice and against unregistering it when it is not
	 * attached; every register and unregister site checks and updates it.
	 */
	private boolean observerRegistered = false;
	private Logger log = Logger.getInstanse();

	/**
	 * Insertions and removals are the only notifications handled here, and those are what change
	 * the item count. For example, removing the last top topic leaves a count of 0, which hides
	 * topTopicsGroup.
	 */
	private RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			// Reads whichever adapter the top list holds now, not the one that fired. That is why
			// callers invoke onChanged right after setAdapter.
			int newSize = recyclerViewTopTopics.getAdapter().getItemCount();
			log.d("New size: %d", newSize);
			if (newSize > 0) {
				topTopicsGroup.setVisibility(View.VISIBLE);
			} else {
				topTopicsGroup.setVisibility(View.GONE);
			}
		}

		public void onItemRangeInserted(int positionStart, int itemCount) {
			onChanged();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			onChanged();
		}

	};

	private Handler handler = new Handler();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Scoped to this fragment, so model.alertShown outlives the view and a room alert is not
		// shown again when the view is rebuilt.
		model = new ViewModelProvider(this).get(TopicsFragmentModel.class);
		ChatActivity chatActivity = (ChatActivity)getActivity();
		pref = PreferenceManager.getDefaultSharedPreferences(chatActivity.getApplicationContext());
		chatActivity.setCurrentFragment(CurrentFragment.TOPICS);

		final View v = inflater.inflate(R.layout.frg_topics, container, false);
		// Wrapping flex rows with centred content lay the topics out as centred lines that wrap to
		// the next row when full.
		FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(chatActivity);
		layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setJustifyContent(JustifyContent.CENTER);


		ActionBar actionBar = chatActivity.getSupportActionBar();
		actionBar.setTitle(R.string.topics);
		actionBar.setSubtitle(null);

		recyclerViewTopics = v.findViewById(R.id.topics);
		recyclerViewTopics.setLayoutManager(layoutManager);

		topTopicsGroup = v.findViewById(R.id.topTopicsGroup);
		FlexboxLayoutManager topTopicsLayoutManager = new FlexboxLayoutManager(chatActivity);
		topTopicsLayoutManager.setFlexWrap(FlexWrap.WRAP);
		topTopicsLayoutManager.setJustifyContent(JustifyContent.CENTER);
		recyclerViewTopTopics = v.findViewById(R.id.topTopics);
		recyclerViewTopTopics.setLayoutManager(topTopicsLayoutManager);

		LinearLayoutManager designsLayoutManager = new LinearLayoutManager(chatActivity);
		designsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
		recyclerViewTopicDesings = v.findViewById(R.id.recyclerViewTopicDesings);
		recyclerViewTopicDesings.setLayoutManager(designsLayoutManager);

		newTopicBar = v.findViewById(R.id.newTopicBar);
		toggleTopicBar = v.findViewById(R.id.toggleBar);
		topSwitch = v.findViewById(R.id.topSwitch);
		newTopicName = v.findViewById(R.id.newTopicName);

		// A tap on this text flips the switch, so the text acts as the switch's label.
		v.findViewById(R.id.textView4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				topSwitch.toggle();
			}
		});

		v.findViewById(R.id.startChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean topicToTop = topSwitch.isChecked();
				// Each period becomes a comma, so "a.b" becomes "a,b". The result is written back
				// into the field because onValidation later reads the text from newTopicName, not
				// from its topicName argument.
				String topicName = newTopicName.getText().toString().replace(".", ",");
				newTopicName.setText(topicName);
				ChatService.getInstanse().validateTopic(topicName);
			}
		});

		topSwitch.setChecked(ChatService.getInstanse().lastTopicToTop);
		topSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// getTopicTop is multiplied by 1000 before the comparison with server time. For
				// example, a value of 500 keeps top placement free while the server time is below
				// 500000.
				boolean isTopTopicFree = ChatService.getInstanse().getServerTime() < (service.getTopicTop() * 1000L);

				if (checked && !isTopTopicFree) {
					// The listener is removed while unchecking so that the programmatic
					// setChecked(false) does not call this method again. It is put back afterwards
					// and the purchase dialog opens instead.
					compoundButton.setOnCheckedChangeListener(null);
					compoundButton.setChecked(false);
					compoundButton.setOnCheckedChangeListener(this);
					DialogFragment fragment = new TopTopicBuy();
					fragment.show(getFragmentManager(), null);
				}

			}
		});

		newTopicName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus only ever opens the bar. Flipping the flag when the bar was closed sets it
				// to true.
				if (hasFocus) {
					if (!isTopicBarShown) {
						toggleTopicBar.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
						newTopicBar.animate().translationY(0).setDuration(200).start();
						isTopicBarShown = !isTopicBarShown;
					}
				}
			}
		});

		newTopicName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like the focus handler, a tap opens a closed bar and never closes it.
				if (!isTopicBarShown) {
					toggleTopicBar.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
					newTopicBar.animate().translationY(0).setDuration(200).start();
					isTopicBarShown = !isTopicBarShown;
				}
			}
		});

		// 160dp in pixels: the distance the bar slides down when hidden.
		int panelSizeHide = (int)Utils.convertDpToPixel(160, chatActivity);

		toggleTopicBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap swaps the arrow icon, animates the bar over 200 ms and then flips the
				// flag so it matches the new position.
				if (isTopicBarShown) {
					toggleTopicBar.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
					newTopicBar.animate().translationY(panelSizeHide).setDuration(200).start();
				} else {
					toggleTopicBar.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
					newTopicBar.animate().translationY(0).setDuration(200).start();
				}
				isTopicBarShown = !isTopicBarShown;
			}
		});

		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args != null) {
			String topicName = args.getString("topic_name", null);
			String markedDesign = args.getString("topic_design", null);
			// A preset topic name fills the field. callOnClick runs the toggle listener, which
			// opens the bar while isTopicBarShown is false. The field then takes focus and the
			// soft keyboard is forced open.
			if (topicName != null) {
				newTopicName.setText(topicName);
				toggleTopicBar.callOnClick();
				newTopicName.requestFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}

		// Limit the top topics list to half of the remaining height once the layout is measured
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// 112dp in pixels is taken off before halving. For example, a view 1600 px tall
				// with 336 px taken off gives (1600 - 336) / 2 = 632 px as the maximum height. The
				// listener removes itself, so later layouts keep this value.
				int minus = Utils.convertDpToPixel(112);
				int halfHeight = (v.getHeight() - minus) / 2;
				ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)recyclerViewTopTopics.getLayoutParams();
				params.matchConstraintMaxHeight = halfHeight;
				recyclerViewTopTopics.setLayoutParams(params);
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		};

		v.getViewTreeObserver().addOnGlobalLayoutListener(listener);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing first leaves only the topics_menu items, even if the menu already held items.
		menu.clear();
		menuInflater.inflate(R.menu.topics_menu, menu);

		MenuItem item = menu.findItem(R.id.adult_switch);
		// The room_selector view becomes the action view of the adult_switch item. It shows the
		// room name, and a tap on it opens the room popup.
		View v = getLayoutInflater().inflate(R.layout.room_selector, null, false);
		ChatService chatService = ChatService.getInstanse();

		TextView roomNameView = v.findViewById(R.id.roomName);

		LiveData<Room> roomAction = chatService.getRoom();
		// The observer is tied to the view lifecycle, so it stops once the view is destroyed; an
		// earlier menu's observer is removed first, since the menu can be recreated. Each room
		// change swaps both adapters and moves this fragment's listener from the old adapters to
		// the new ones.
		roomAction.removeObservers(getViewLifecycleOwner());
		roomAction.observe(getViewLifecycleOwner(), room -> {
			// Old adapters lose this fragment as listener, so taps on them no longer reach it.
			RecyclerView.Adapter oldAdapter = recyclerViewTopics.getAdapter();

			TopicsAdapter topicsAdapter;
			if (oldAdapter != null) {
				((TopicsAdapter)oldAdapter).setListener(null);
			}

			RecyclerView.Adapter oldTopAdapter = recyclerViewTopTopics.getAdapter();
			if (oldTopAdapter != null) {
				((TopicsAdapter)oldTopAdapter).setListener(null);

				// The observer leaves the old top adapter before being registered on the new one,
				// so it never watches two adapters.
				if (observerRegistered) {
					oldTopAdapter.unregisterAdapterDataObserver(observer);
					observerRegistered = false;
				}
			}

			topicsAdapter = chatService.getTopicsAdapter(room);
			topicsAdapter.setListener(TopicsFragment.this);

			TopicsAdapter topTopicsAdapter = chatService.getTopicsTopAdapter(room);
			topTopicsAdapter.setListener(TopicsFragment.this);

			if (!observerRegistered) {
				topTopicsAdapter.registerAdapterDataObserver(observer);
				observerRegistered = true;
			}

			recyclerViewTopTopics.setAdapter(topTopicsAdapter);
			recyclerViewTopics.setAdapter(topicsAdapter);
			// Setting an adapter does not notify the observer, so it is called directly to match
			// the group's visibility to the new adapter's count.
			observer.onChanged();

			roomNameView.setText(room.strId);

			// Runs on every room emission; model.alertShown keeps a room's alert from repeating.
			showRoomDialogIfNeeded(room);
		});

		v.setOnClickListener(view -> {
			PopupMenu popupMenu = new PopupMenu(requireActivity(), roomNameView);
			popupMenu.inflate(R.menu.room_menu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					Room room = null;

					// Maps the three menu ids to the Room constants.
					switch (menuItem.getItemId()) {
						case R.id.room_regular:
							room = Room.regular;
							break;
						case R.id.room_adult:
							room = Room.adult;
							break;
						case R.id.room_dating:
							room = Room.dating;
							break;
					}

					// When the room observer is active, setValue runs it straight away, and it
					// calls showRoomDialogIfNeeded and sets alertShown. The next call then finds
					// alertShown equal to room and does nothing.
					TopicsFragment.this.service.getRoom().setValue(room);
					TopicsFragment.this.showRoomDialogIfNeeded(room);
					return true;
				}
			});

			popupMenu.show();
		});

		item.setActionView(v);
	}

	/**
	 * alertShown changes only when a dialog is shown, and rooms without a message never change it.
	 * So if regular has no message, going adult, regular, adult shows the adult alert only the
	 * first time.
	 */
	private void showRoomDialogIfNeeded(Room room) {
		if (model.alertShown != room && room.message != null) {
			RoomAlertDialog dialog = new RoomAlertDialog();
			Bundle args = new Bundle();
			args.putString("msg", room.message);
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), RoomAlertDialog.class.getSimpleName());
			model.alertShown = room;
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The report item only shows a toast and consumes the event; other items fall through to
		// the superclass.
		if (item.getItemId() == R.id.report) {
			Toast
				.makeText(requireActivity(), R.string.report_user, Toast.LENGTH_LONG)
				.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume registers the fragment with the service and calls onStartCommand.
		ChatService.registerFragment(this);
		ChatService.getInstanse().onStartCommand();
	}

	/**
	 * Does nothing without an attached activity or a view. The keyboard is hidden through the
	 * view's window token.
	 */
	private void hideKeyboard(View v) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (v != null) {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		hideKeyboard(newTopicName);
		// Listeners are cleared on the adapters for the current room value.
		recyclerViewTopics.setAdapter(null);
		service.getTopicsAdapter(service.getRoom().getValue()).setListener(null);

		// The observer is unregistered before the top list's adapter is set to null, because
		// getAdapter would return null after that.
		if (observerRegistered) {
			recyclerViewTopTopics.getAdapter().unregisterAdapterDataObserver(observer);
			observerRegistered = false;
		}

		recyclerViewTopTopics.setAdapter(null);

		service.getDesignOptionsAdapter().setListener(null);
		recyclerViewTopicDesings.setAdapter(null);
		service.getTopicsTopAdapter(service.getRoom().getValue()).setListener(null);
		// The fragment registers null as the service's fragment here, just as it registered itself
		// in onResume.
		ChatService.registerFragment((TopicsFragment)null);
	}

	public void enableTopicToTop() {
		// topSwitch exists only after onCreateView. Checking it runs the switch listener, which
		// can uncheck it again and open the purchase dialog if top placement is not free.
		if (topSwitch != null) {
			topSwitch.setChecked(true);
		}
	}

	public void onValidation(String topicName, String status, String rule) {
		String message = null;

		// "adult" and "valid" both start a chat. "illegal" gives a fixed error, and "incorrect"
		// maps the rule to a message. Any other status leaves the input unchanged.
		switch (status) {
			case "adult":
			case "valid":
				hideKeyboard(newTopicName);
				getFragmentManager().popBackStack();
				// The chat uses the field's text, the chosen design and the switch state, and the
				// back stack is popped first.
				ChatService.getInstanse().startNewChat(false, newTopicName.getText().toString(), false, lastClickedDesign, topSwitch.isChecked(), true, false);
				break;

			case "illegal":
				message = "\u274c Тема нарушает правила чата";
				newTopicName.setError(message);
				break;

			case "incorrect":
				if (rule != null) {
					switch (rule) {
						case "upper_case_words":
							message = "Запрещены слова длины больше 4, состоящие целиком из заглавных букв";
							break;

						case "single_letter_words":
							message = "Запрещены слова из 1 буквы";
							break;

						case "mixed_scripts":
							message = "Запрещено иметь русские и латинские буквы в 1 слове";
							break;

						case "mixed_case":
							message = "Запрещено чередование символов в слове с разным регистром";
							break;

						case "repeating_characters":
							message = "Запрещено 4 и более повторяющихся подряд символов";
							break;

						case "two_letter_words_no_vowel":
							message = "Запрещены слова из 2-х букв без гласной";
							break;

						case "invalid_characters":
							message = "Недопустимые символы в названии темы";
							break;

						case "too_much_punctuation":
							message = "Запрещено использование более 1 повторяющегося знака препинания";
							break;

						case "words_with_digits":
							message = "Запрещено иметь цифры с буквами в 1 слове";
							break;

						case "too_many_digits":
							message = "Запрещено использовать более 2 цифр в теме";
							break;

						case "non_existent_word":
							message = "Несуществующие слова запрещены";
							break;

						case "too_many_words":
							message = "Запрещено более 5 слов в теме";
							break;

						case "too_long":
							message = "Слишком длинная тема";
							break;

						case "individual_word_too_long":
							message = "Некоторые слова слишком длинные";
							break;

						case "empty":
							message = "Пустая тема";
							break;
					}
				}

				// A null rule or an unknown rule gets this general message.
				if (message == null) {
					message = "Некорректная тема. Пожалуйста, используйте настоящие слова \ud83d\ude0a";
				}

				newTopicName.setError(message);
				break;
		}

	}

	/**
	 * A null service only clears the field. Otherwise the views from onCreateView must already
	 * exist, since both lists get the current room's adapters with this fragment as listener.
	 */
	public void registerService(ChatService svc) {
		this.service = svc;
		if (service != null) {
			TopicsAdapter adapter = service.getTopicsAdapter(service.getRoom().getValue());
			adapter.setListener(this);
			recyclerViewTopics.setAdapter(adapter);

			TopicsAdapter topTopicsadapter = service.getTopicsTopAdapter(service.getRoom().getValue());
			topTopicsadapter.setListener(this);

			recyclerViewTopTopics.setAdapter(topTopicsadapter);

			// The top-group visibility is set right away, because registering the observer does
			// not trigger it.
			if (!observerRegistered) {
				topTopicsadapter.registerAdapterDataObserver(observer);
				observer.onChanged();
				observerRegistered = true;
			}

			recyclerViewTopicDesings.setAdapter(service.getDesignOptionsAdapter());
			// Restores the selection kept in the design adapter, which onDesignClicked writes, so
			// a rebuilt view shows the same choice.
			lastClickedDesign = service.getDesignOptionsAdapter().lastSelectedDesignName;
			if (lastClickedDesign != null) {
				// A linear search scrolls to the first design whose code matches. If none matches,
				// the list does not scroll.
				for (int i = 0; i < service.getDesignOptionsAdapter().data.size(); i++) {
					if (service.getDesignOptionsAdapter().data.get(i).getCode().equals(lastClickedDesign)) {
						recyclerViewTopicDesings.scrollToPosition(i);
						break;
					}
				}
			}

			service.getDesignOptionsAdapter().setListener(this);
		}
	}

	@Override
	public void onTopicClicked(String topicName) {
		// A tapped topic pops the back stack and starts a chat with no design, the top flag off
		// and the tapped name.
		getFragmentManager().popBackStack();
		service.startNewChat(false, topicName, false, null, false, false, false);
	}

	@Override
	public void onTopicLongClicked(String topicName) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// A long press vibrates for 200 ms. The topic is claimed only while connected;
			// otherwise a toast reports that there is no server connection.
			Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(200);
			if (ChatService.getInstanse().isConnected()) {
				ChatService.getInstanse().claimTopic(topicName);
			} else {
				Toast.makeText(activity, R.string.noServerConnection, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onDesignClicked(DesignOptions dopt) {
		// Tapping the design already chosen clears the local choice. True means the click was
		// handled as a selection change.
		if (dopt.getCode().equals(lastClickedDesign)) {
			lastClickedDesign = null;
			return true;
		}

		// Expiry seconds are multiplied by 1000 before comparing with server time. For example,
		// expires 500 stays active while the server time is below 500000.
		long dateTimeX = dopt.getExpires() * 1000L;
		boolean isActive = ChatService.getInstanse().getServerTime() < dateTimeX;

		if (isActive) {
			lastClickedDesign = dopt.getCode();
			// The adapter also stores the choice, so registerService can restore it later.
			ChatService.getInstanse().getDesignOptionsAdapter().lastSelectedDesignName = lastClickedDesign;
			return true;
		} else {

			// The dialog is kept in a field so onDesignOptionsBuy can dismiss it. Returning false
			// means nothing was selected.
			designTopicBuy = new DesignTopicBuy();
			designTopicBuy.setDesignOptions(dopt);
			designTopicBuy.show(getFragmentManager(), null);
			return false;
		}
	}

	public void onDesignOptionsBuy(String designName) {
		// A bought design becomes the choice. The purchase dialog is dismissed only if one was
		// created and it still shows as a dialog.
		lastClickedDesign = designName;
		if (designTopicBuy != null && designTopicBuy.getShowsDialog()) {
			designTopicBuy.dismiss();
		}
	}
}
