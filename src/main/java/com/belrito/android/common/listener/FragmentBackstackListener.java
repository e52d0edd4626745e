package com.belrito.android.common.listener;

public interface FragmentBackstackListener {

    void onFragmentPopBackStack();
}
