package app.ui;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.agenda.AgendaFragment;
import app.agenda.WeekFragment;

/**
 * Pages of the agenda's week strip. The centre page is the current week; each page shows the week
 * that many weeks before or after it.
 */
public class DayPagerAdapter extends FragmentStateAdapter {

    private static final int CENTER_POSITION = 520;

    private final AgendaFragment agenda;

    public DayPagerAdapter(AgendaFragment agenda) {
        super(agenda);
        this.agenda = agenda;
    }

    public int getCenterPosition() {
        return CENTER_POSITION;
    }

    @Override
    public Fragment createFragment(int position) {
        return WeekFragment.newInstance(position - CENTER_POSITION, agenda);
    }

    @Override
    public int getItemCount() {
        return CENTER_POSITION * 2 + 1;
    }
}
