/*
 * Shows football fixtures from DataFetcher in a three-column grid, at two levels handled by this
 * same activity. Opened without a "country" extra, it lists every country. Selecting a country
 * starts another FixturesActivity with that country's index, which lists each competition as a
 * full-width heading followed by its matches. The span lookup and FixtureAdapter both choose
 * layout from each row's runtime type, so rows may hold only FixtureCountry, String or
 * FixtureCountry.Match objects.
 */
package com.caldeza.fihappkolchi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.databinding.ActivityTableSelectionBinding;
import com.caldeza.fihappkolchi.databinding.ItemServerOneEventBinding;
import com.caldeza.fihappkolchi.databinding.ItemTableSelectionBinding;
import com.caldeza.fihappkolchi.model.data.FixtureCountry;

import java.util.ArrayList;
import java.util.List;

public class FixturesActivity extends TvActivity {
    /**
     * Mixed row list: FixtureCountry for the country level, String for competition headings, and
     * FixtureCountry.Match for matches.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Kept whole, nulls included, so a clicked country's index matches what the child screen reads
     * back from the same list.
     */
    private List<FixtureCountry> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!restoreConfiguration()) return;
        ActivityTableSelectionBinding binding =
                ActivityTableSelectionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.ScreenTitle.setText(R.string.fixtures_title);
        binding.Close.setOnClickListener(view -> finish());
        countries = DataFetcher.mainCategoriesResponse.getFootballFixtures();
        // The default of -1 means no extra was passed and selects the country level. Any other
        // value that falls outside the list or points at a null entry adds no rows and keeps the
        // generic title.
        int selectedCountry = getIntent().getIntExtra("country", -1);
        if (countries != null) {
            // Without a selected country the list shows countries; otherwise that country's
            // fixtures grouped under their competition names.
            if (selectedCountry == -1) {
                for (FixtureCountry country : countries) {
                    if (country != null) {
                        rows.add(country);
                    }
                }
            } else if (selectedCountry >= 0
                    && selectedCountry < countries.size()
                    && countries.get(selectedCountry) != null) {
                FixtureCountry country = countries.get(selectedCountry);
                binding.ScreenTitle.setText(getString(
                        R.string.country_fixtures, label(country.name)));
                if (country.competitions != null) {
                    for (FixtureCountry.Competition competition : country.competitions) {
                        if (competition == null ||
                                competition.fixtures == null) {
                            continue;
                        }
                        // A heading is added only with a competition's first non-null match, so
                        // competitions with no usable match get no heading. Fixtures [null, m1,
                        // m2] give the rows heading, m1, m2.
                        boolean added = false;
                        for (FixtureCountry.Match match : competition.fixtures) {
                            if (match == null) {
                                continue;
                            }
                            if (!added) {
                                rows.add(label(competition.name));
                                added = true;
                            }
                            rows.add(match);
                        }
                    }
                }
            }
        }
        GridLayoutManager layout = new GridLayoutManager(this, 3);
        layout.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    @Override public int getSpanSize(int position) {
                        Object row = rows.get(position);
                        // Headings take all three columns, so each starts a new line; countries
                        // and matches take one cell each.
                        return row instanceof String ? 3 : 1;
                    }
                });
        binding.TablesList.setLayoutManager(layout);
        binding.TablesList.setAdapter(new FixtureAdapter());
        showListState(binding.TablesList, false);
    }

    /**
     * Returns an em dash for null or whitespace-only text and otherwise the value as given,
     * untrimmed, so "  " becomes "—" but " Spain " stays as it is.
     */
    private static String label(String value) {
        return value == null || value.trim().isEmpty() ? "—" : value;
    }

    /**
     * Loads source only when ServerOneApi.validEmbed accepts it; otherwise null is loaded, which
     * makes Glide show the fallback ball drawable. The same drawable also covers loading and
     * failure.
     */
    private void artwork(ImageView target, String source) {
        Glide.with(this)
                .load(ServerOneApi.validEmbed(source) ? source : null)
                .placeholder(R.drawable.tv_ball)
                .error(R.drawable.tv_ball)
                .fallback(R.drawable.tv_ball)
                .into(target);
    }

    private class FixtureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemCount() { return rows.size(); }

        /**
         * View types are 0 for a country, 1 for a heading, and 2 for everything else, which
         * onBindViewHolder treats as a Match.
         */
        @Override public int getItemViewType(int position) {
            Object row = rows.get(position);
            return row instanceof FixtureCountry ? 0 : row instanceof String ? 1 : 2;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int type) {
            int layout = type == 0 ? R.layout.item_table_selection
                    : type == 1 ? R.layout.item_event_section
                    : R.layout.item_server_one_event;
            View view = getLayoutInflater().inflate(layout, parent, false);
            // Plain holders are enough because every bind call re-binds the view with its
            // generated binding class.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = rows.get(position);
            if (item instanceof FixtureCountry) {
                FixtureCountry country = (FixtureCountry) item;
                ItemTableSelectionBinding binding =
                        ItemTableSelectionBinding.bind(holder.itemView);
                binding.CompetitionName.setText(label(country.name));
                binding.CountryName.setText(R.string.fixtures_browse);
                artwork(binding.CountryFlag, country.flag);
                // indexOf searches the full countries list rather than rows, so the extra uses the
                // same positions the child screen indexes with getIntExtra.
                adClick(binding.getRoot(), view -> startActivity(
                        new Intent(FixturesActivity.this, FixturesActivity.class)
                                .putExtra("country", countries.indexOf(country))));
                return;
            }
            if (item instanceof String) {
                // The section layout's root is used directly as the TextView. Headings are made
                // non-focusable and non-clickable so D-pad navigation passes over them, and they
                // are marked as accessibility headings.
                TextView label = (TextView) holder.itemView;
                label.setText((String) item);
                label.setFocusable(false);
                label.setClickable(false);
                ViewCompat.setAccessibilityHeading(label, true);
                return;
            }
            FixtureCountry.Match match = (FixtureCountry.Match) item;
            ItemServerOneEventBinding binding =
                    ItemServerOneEventBinding.bind(holder.itemView);
            // Match cards reuse the event card layout, with the poster hidden and the two team
            // badges shown.
            binding.Poster.setVisibility(View.GONE);
            binding.TeamArtwork.setVisibility(View.VISIBLE);
            binding.EventTitle.setText(getString(R.string.fixture_teams,
                    label(match.home), label(match.away)));
            binding.EventTime.setText(getString(R.string.fixture_details,
                    label(match.time), label(match.status)));
            artwork(binding.HomeBadge, match.homeLogo);
            artwork(binding.AwayBadge, match.awayLogo);
            // The live badge appears only when status equals "Live", ignoring case.
            binding.LiveBadge.setVisibility(
                    "Live".equalsIgnoreCase(match.status) ? View.VISIBLE : View.GONE);
            // Matches are display-only; the content description joins teams and details so a
            // screen reader reads the card as one item.
            binding.getRoot().setClickable(false);
            binding.getRoot().setContentDescription(
                    binding.EventTitle.getText() + ", " + binding.EventTime.getText());
        }
    }
}
