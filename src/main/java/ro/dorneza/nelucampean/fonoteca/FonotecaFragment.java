/*
 * Shows a list screen fed from a JSON web service, where each response's "t" type decides whether
 * it becomes index rows (IndexItem) or tracks (Piesa). Every navigation first sets apiTemp and
 * then starts a JSONParse task, which fetches that address off the UI thread and fills indexList
 * or pieseList before rebuilding the ListView adapter. navList works as a back stack of Pagina
 * entries taken from MainActivity, and its top entry remembers the scroll position of the current
 * list. Index-type responses are cached by URL in cachePagini, so a tapped row whose page is
 * cached is shown without a request. Fetches start from onActivityCreated and refreshContent only
 * when the stored user ID is positive.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FonotecaFragment extends Fragment {

	RelativeLayout emptyView;
	TextView textRefresh;
	ListView listViewMain;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Static holder for the application context, set in onCreateView and used for the Toast in
	 * showEmptyMessage.
	 */
	public static Context context;
	
	Settings settings;
	
	/**
	 * Address the next JSONParse task will load; each navigation method assigns it before creating
	 * the task, because the task copies it when it is built.
	 */
	String apiTemp;
	ArrayList<IndexItem> indexList = new ArrayList<IndexItem>();
	ArrayList<IndexItem> mainIndex = new ArrayList<IndexItem>();
	ArrayList<Piesa> pieseList = new ArrayList<Piesa>();
	ArrayList<Pagina> navList = new ArrayList<Pagina>();
	/**
	 * Index pages keyed by request URL; a clone of indexList is stored, so a later
	 * indexList.clear() leaves the cached list intact, though the IndexItem objects are shared.
	 */
	HashMap<String, ArrayList<IndexItem>> cachePagini = new HashMap<String, ArrayList<IndexItem>>();
	JSONParser jParser;
	MainActivity mainActivity;

	/**
	 * The "%" default stays until an "index" row is tapped; i_a rows get this value as their
	 * section, which IndexItem.getUrl puts into the cat= parameter.
	 */
	String categorie = "%";
	int scrollTemp = 0;
	private String searchTerm = "";
	/**
	 * History page chosen through istoric; the next non-empty response makes it the second stack
	 * entry, and an empty response drops it.
	 */
	private Pagina paginaTemp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.content_main, container, false);
		context = getActivity().getApplicationContext();
		refreshLayout = rootView.findViewById(R.id.swipe_refresh);
		textRefresh = rootView.findViewById(R.id.textRefresh);
		emptyView = rootView.findViewById(R.id.emptyLayout);
		listViewMain = rootView.findViewById(R.id.listViewMain);

		textRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshLayout.setRefreshing(true);
				refreshContent();
			}
		});
		// The tap-to-refresh text shows while the list has no rows; its text switches between the
		// refreshing and error strings.
		listViewMain.setEmptyView(textRefresh);
		listViewMain
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					// This listener keeps its own first-visible index and, when scrolling stops,
					// stores it on the top Pagina, so returning to that page can restore the
					// position.
					int scrollTemp = 0;

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (scrollState == SCROLL_STATE_IDLE) {
							Log.d("scroll temp ", "" + scrollTemp);
							cacheScroll(scrollTemp);
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						scrollTemp = firstVisibleItem;
					}
				});

		// Starting address, the same one getLastApiTemp returns for an empty stack.
		apiTemp = "http://fonoteca.example/fonoteca/api/json.php";
		jParser = new JSONParser();
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
			}
		});



		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the stack lets a recreated fragment rebuild its back navigation.
		outState.putParcelableArrayList("navList", navList);
		super.onSaveInstanceState(outState);
		Log.d("fonoteca","savedinstancestate");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		settings = new Settings(getActivity());
		this.mainActivity = (MainActivity)getActivity();//get Activity context

		navList = ((MainActivity)getActivity()).navList;

		// On a fresh start the list from MainActivity is reset to the start page; on recreation it
		// is replaced by the saved list, and apiTemp becomes its top URL so the page in view is
		// fetched again.
		if(savedInstanceState == null){
			//not being initialized by onSaveInstanceState
			initNavList();
		}else{
		//keep most recent apiTemp
			navList = savedInstanceState.getParcelableArrayList("navList");
			apiTemp = getLastApiTemp();
		}

		if (settings.getUserID()>0)
			new JSONParse().execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stores the current address in settings when the screen stops.
		settings.putTempUrl(apiTemp);
		scrollTemp = listViewMain.getScrollY();
	}

	public boolean handleBackPressed(){


		// Pops the top page and reloads the one below it, always from the network. Example:
		// [start, A, B] gives i = 1, apiTemp = A's URL, removal of index 2, leaving [start, A].
		// With only the start page it returns false so the caller handles back.
		if (navList.size() > 1) {
			int i = navList.size() - 2;
			apiTemp = navList.get(i).getUrl();
			navList.remove(i + 1);
			new JSONParse().execute();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reloads whatever apiTemp currently holds.
	 */
	private void refreshContent(){
		if (settings.getUserID()>0)
			new JSONParse().execute();
	}

	public void search(String term) {
		// The term is kept for the "Căutare după" stack label and for the no-results callback.
		searchTerm = term;
		apiTemp = settings.getSearchUrl(term);
		new JSONParse().execute();
	}

	public void istoric(Pagina pagina) {
		paginaTemp = pagina;
		apiTemp = pagina.getUrl();
		new JSONParse().execute();
	}

	/**
	 * A cached URL is served on the UI thread with the first row's action choosing the adapter
	 * mode; a cached empty list leaves the old adapter in place. An uncached URL goes to the
	 * network.
	 */
	public void getPagini(final String url) {
		if (cachePagini.containsKey(url)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					indexList.clear();
					indexList.addAll(cachePagini.get(url));

					if (indexList.size() > 0){
						String act = indexList.get(0).getAction();
						Log.d("first", indexList.get(0).getUrl());
						setIndexListAdapter(act);
					}
				}
			};
			getActivity().runOnUiThread(r);
		}else{
			apiTemp = url;
			new JSONParse().execute();
		}
	}

	/**
	 * Top page of the stack, or the start address when the stack is empty.
	 */
	private String getLastApiTemp(){
		if (navList.size()==0)
			return "http://fonoteca.example/fonoteca/api/json.php";
		else
			return navList.get(navList.size()-1).getUrl();
	}

	public void fetchData(){
		new JSONParse().execute();
	}

	/**
	 * Only the three log list types produce a toast; any other type shows nothing.
	 */
	public void showEmptyMessage(String listaPiese) {
		String emptyMessage = null;

		if (listaPiese.equals("log_c")) {
			emptyMessage = "Nu aveți căutări în fonotecă!";
		}

		if (listaPiese.equals("log_p")) {
			emptyMessage = "Nu ați ascultat nimic în fonotecă!";
		}

		if (listaPiese.equals("log_d")) {
			emptyMessage = "Nu ați descărcat nimic din fonotecă!";
		}
		if (emptyMessage != null)
			Toast.makeText(context,
					emptyMessage,
					Toast.LENGTH_LONG).show();

	}

	public void setIndexListAdapter(String action) {
		// The adapter is given indexList itself, so later changes to that list show through this
		// adapter.
		ArrayAdapter<IndexItem> adapter = new IndexListAdapter(
				getActivity(), R.layout.list_index, indexList, action);
		listViewMain.setAdapter(adapter);
		listViewMain.setFastScrollEnabled(true);
		listViewMain.setScrollingCacheEnabled(false);
		adapter.notifyDataSetChanged();

		listViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is recorded on the current top page before a new page is pushed,
				// so back navigation returns to it.
				cacheScroll(position);

				IndexItem item = indexList.get(position);
				
				// saves the category
				if (item.getAction().equals("index")) {
					categorie = item.getNume();
				}

				// adds pagina to the navList
				addToNavlist(new Pagina(item.getNume(), item.getUrl()));

				// Saved-search rows rerun the search by term, since IndexItem.getUrl gives only
				// the base address for them.
				if (item.getAction().equals("log_c")) {
					searchTerm = item.getNume();
					apiTemp = settings.getSearchUrl(searchTerm);
				} else {
					apiTemp = item.getUrl();
				}

				// Served from cachePagini when this address was loaded before.
				getPagini(apiTemp);

			}
		});

		restoreScroll();
	}

	/**
	 * Writes the position to the top page of the stack; it does nothing when the stack is empty.
	 */
	private void cacheScroll(int position) {
		if (navList.size() < 1){
			return;
		}
		Pagina pagina = navList.get(navList.size() - 1);
		pagina.setScroll(position);
	}

	private void restoreScroll() {
		if (navList.size() < 1){
			return;
		}
		final Pagina pagina = navList.get(navList.size() - 1);
		// Posted so the selection applies after the list has laid out its new adapter.
		listViewMain.post(new Runnable() {
			@Override
			public void run() {
				listViewMain.setSelection(pagina.getScroll());
				listViewMain.invalidate();
			}
		});

	}

	public void initNavList(){
		navList.clear();
		navList.add(Pagina.getPaginaStart());
	}

	public void addToNavlist(Pagina pagina){
		navList.add(pagina);
	}

	/**
	 * Resets the stack to start plus one page, so search and history results sit directly above
	 * the start page.
	 */
	public void addSecondToNavList(Pagina pagina){
		initNavList();
		navList.add(pagina);
	}

	public void descarcaTop(Pagina pagina){
		apiTemp = pagina.getUrl();
		addToNavlist(pagina);
		new JSONParse().execute();
	}

	public void getRandom(String random_cat, int limit){
		// This label is the one given to the "Total" row in mainIndex, and it maps to the "%"
		// wildcard.
		if (random_cat.equals("Toată fonoteca"))
			random_cat = "%";

		apiTemp = settings.getUrlRandom(random_cat, limit);
		addToNavlist(new Pagina("Piese aleatorii",apiTemp));
		new JSONParse().execute();

		// The chosen category and limit are stored after the task has started.
		settings.setRandomCategory(random_cat);
		settings.setRandomLimit(limit);

	}
	
	/**
	 * Returns the live list, which the first index response fills: the "Total" row first, then the
	 * categories.
	 */
	public ArrayList<IndexItem> getMainIndex() {
		return mainIndex;
	}

	/**
	 * The task takes apiTemp when it is built, so apiTemp must be set before it. Its result is
	 * fetched and cached under that address, even when another navigation changes apiTemp first.
	 */
	private class JSONParse extends AsyncTask<String, String, JSONObject> {

		private JSONArray jsonArray;
		private final String url = apiTemp;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshLayout.setRefreshing(true);
			textRefresh.setText(R.string.empty_refreshing);
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = new JSONObject();
			try {
				// When the parser throws, the empty object remains and leads to the "no data"
				// branch; a null result leads to the parse-error toast.
				json = jParser.getJSONFromUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			refreshLayout.setRefreshing(false);
			// The screen was left while the request ran; a new screen fetches its own page.
			if (getActivity() == null) return;
			if (json == null) {
				Toast.makeText(getActivity(),
						"Datele oferite de serviciul online nu au putut fi interpretate!",
						Toast.LENGTH_LONG).show();
				textRefresh.setText(R.string.empty_error);
			} else if (json.toString().equals("{}")) {
				Toast.makeText(getActivity(), "Nu au fost găsite date!", Toast.LENGTH_LONG).show();
				textRefresh.setText(R.string.empty_error);
			} else {
				try {
					// "t" names the list type that picks the parsing branch; a missing "t" shows
					// the error text.
					parseIndexListData(json, json.getString("t"));
				} catch (JSONException e) {
					textRefresh.setText(R.string.empty_error);
					e.printStackTrace();
				}
			}
		}

		private void parseIndexListData(JSONObject json, String listType) {
			try {
				jsonArray = json.getJSONArray("d");
			} catch (JSONException e) {
				textRefresh.setText(R.string.empty_error);
				return;
			}
			try {
				// An empty list leaves indexList and the adapter untouched, so the previous list
				// stays visible.
				if (jsonArray.length() <= 0) {
					paginaTemp = null;
					if (listType.equals("search")) {
						mainActivity.noSearchResults(searchTerm);
					}

					showEmptyMessage(listType);
					return;
				}

				indexList.clear();

				if (listType.equals("search")) {
					mainActivity.gotSearchResults();
					// The stack label uses this task's own url, not the current apiTemp.
					addSecondToNavList(new Pagina("Căutare după " + searchTerm, url));
				}

				// din istoric
				if (paginaTemp != null) {
					// It runs after the search step, so for a search started from history the
					// history page takes the second stack slot.
					addSecondToNavList(paginaTemp);
					paginaTemp = null;
				}

				// prima pagina - lista categorii (index)
				if (listType.equals("index")) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);
						// The "Total" row goes only to mainIndex, once, under the label "Toată
						// fonoteca". mainIndex is never cleared.
						if (c.getString("n").equals("Total")) {
                            IndexItem item = new IndexItem(listType,
                                    "Toată fonoteca",
                                    c.getString("p"),
                                    c.getString("a"),
                                    c.getString("s"));
                            if (mainIndex.isEmpty()) mainIndex.add(item);
						} else {
                            IndexItem item = new IndexItem(listType,
                                    c.getString("n"),
                                    c.getString("p"),
                                    c.getString("a"),
                                    c.getString("s"));
                            indexList.add(item);
						}
					}

					// Size 1 means the "Total" row was just added, which happens only on the first
					// index response. Example: Total plus 3 categories gives 4 entries, and later
					// index responses add nothing. Without a "Total" row mainIndex stays empty.
					if (mainIndex.size() == 1) {
						mainIndex.addAll(indexList);
					}
				}

				// a doua pagina - lista autori (act=i_a)
				if (listType.equals("i_a")) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);
						IndexItem item = new IndexItem(listType, c.getString("n"), c.getString("p"));
						item.setSectiune(categorie);
						// Adding child nodes to list
						indexList.add(item);
					}
				}

				// a doua pagina - lista autori (act=top_ta)
				if (listType.equals("top_ta")) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);
						IndexItem item = new IndexItem(listType, c.getString("n"), c.getString("p"));
						item.setSectiune("%");
						// Adding child nodes to list
						indexList.add(item);
					}
				}

				// In fereastra Autori preferati
				if (listType.equals("log_ap")) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);
						// Favourite-author rows take their name from "a" and their count from "h".
						IndexItem item = new IndexItem(listType, c.getString("a"), c.getString("h"));
						item.setSectiune("%");
						// Adding child nodes to list
						indexList.add(item);
					}
				}

				// In fereastra Căutări în fonotecă
				if (listType.equals("log_c")) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);
                        IndexItem item = new IndexItem(listType,
                                c.getString("w"),
                                c.getString("h"));
                        // Seconds used by IndexItem.getDescriptionCautari.
                        item.setSecunde(c.getLong("d"));
						item.setSectiune("%");
						// Adding child nodes to list
						indexList.add(item);
					}
				}

				// Because && binds tighter than ||, the last term means any "top_" type except
				// top_ta.
				if (listType.equals("piese") || listType.equals("search")
						||  listType.equals("log_d") || listType.equals("log_p")
						|| listType.equals("random")
						|| listType.startsWith("top_") && !listType.equals("top_ta")) {
					pieseList.clear();
					// a doua pagina - lista piese
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);

						// Storing each json item in variable
						Piesa piesa = new Piesa(c.getInt("i"),
								c.getString("ei"), c.getString("f"),
								c.getString("t"), c.getString("a"),
								c.getString("c"), c.getInt("d"),
								c.getInt("an"), c.getLong("da"));

						// Download and play logs carry an extra "di" value, and play logs also
						// carry "li".
						if (listType.equals("log_d") || listType.equals("log_p")) {
                            piesa.setDataTop(c.getLong("di"));
						}

						if (listType.equals("log_p")) {
                            piesa.setInfoTop(c.getString("li"));
						}

						// adding the track to the list
						pieseList.add(piesa);
						
                        ((MainActivity)getActivity()).cachePiesa(piesa);
					}

					ArrayAdapter<Piesa> adapter = new PieseListAdapter(
							getActivity(), R.layout.list_piese, pieseList);
					listViewMain.setFastScrollEnabled(true);
					listViewMain.setScrollingCacheEnabled(true);
					listViewMain.setAdapter(adapter);
	                adapter.notifyDataSetChanged();

					listViewMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							cacheScroll(position);
							Piesa piesa = pieseList.get(position);
							((MainActivity) getActivity()).arataDialogOperatiiFisier(piesa);

							return true;
						}
					});

					listViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							cacheScroll(position);
							Piesa piesa = pieseList.get(position);
							// The stored action setting picks the effect of a tap, from 1 to 4;
							// any other value does nothing.
							int action = settings.getActionPiesa();
							Log.d("action " + action, piesa.toString());
							switch (action){
								case 4:
									mainActivity.downloadAndPlay(piesa);
									break;
								case 3:
									mainActivity.downloadFile(piesa);
									break;
								case 2:
									mainActivity.addPiesaToPlaylist(piesa, true);
									break;
								case 1:
									mainActivity.addPiesaToPlaylist(piesa, false);
							}
						}
					});

					// Switches MainActivity to page 0 for the track list.
					mainActivity.switchToPage(0);//piesa
					restoreScroll();
				} else {
					// Every other type, including unknown ones, is shown as index rows. Only the
					// first response per URL is cached, so later refreshes of the same address
					// don't update the cache.
					setIndexListAdapter(listType);
					if (!cachePagini.containsKey(url)) {
						cachePagini.put(url, (ArrayList<IndexItem>) indexList.clone());
					}
				}
			} catch (JSONException e) {
				// a malformed entry stops the parsing silently
			}
		}
	}
}
