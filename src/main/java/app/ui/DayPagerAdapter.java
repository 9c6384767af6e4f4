package app.ui;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.agenda.AgendaFragment;
import app.agenda.WeekFragment;

/**
 * Pages of the agenda's week strip: page n shows the week n weeks after the current one. The
 * agenda starts today, so the strip starts at the current week and pages forward only.
 */
public class DayPagerAdapter extends FragmentStateAdapter {

    private static final int WEEK_COUNT = 520;

    private final AgendaFragment agenda;

    public DayPagerAdapter(AgendaFragment agenda) {
        super(agenda);
        this.agenda = agenda;
    }

    /**
     * The page of the current week.
     */
    public int getCenterPosition() {
        return 0;
    }

    @Override
    public Fragment createFragment(int position) {
        return WeekFragment.newInstance(position, agenda);
    }

    @Override
    public int getItemCount() {
        return WEEK_COUNT;
    }
}
