package com.welvirel.tl.sspro.music.nowPlaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.j;
import android.support.v4.app.n;
import android.view.ViewGroup;

import com.welvirel.tl.sspro.music.Common;

public class NowPlayingPagerAdapter extends n {
    Fragment currentFragment;
    private NowPlayingActivity activity;
    private Common application;
    public NowPlayingPagerAdapter(NowPlayingActivity activity, j fm) {
        super(fm);
        this.activity=activity;
        application = (Common)Common.getAppContext();
    }

    @Override
    public int b() {
        // The page count follows the live queue once the player is ready, else the activity's
        // restored songs. A NullPointerException from either source gives zero pages.
        try {
            if(application.isPlayerReady()){
                return application.getPlayerService().getQueue().size();
            }else{
                return activity.songs.size();
            }

        }catch (NullPointerException e){
            return 0;
        }
    }

    @Override
    public Fragment a(int position) {
        // Each call builds a new page that holds only its POSITION. currentFragment is the most
        // recently created page, not necessarily the one on screen.
        currentFragment=new NowPlayingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", position);
        currentFragment.g(bundle);
        return currentFragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        super.a(container, position, object);
    }
}
