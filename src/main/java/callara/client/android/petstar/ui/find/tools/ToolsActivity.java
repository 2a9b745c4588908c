/*
 * Hub screen listing six pet-care tools. Four rows open dedicated screens, and two open fixed
 * pages in PublicWebViewActivity. Every tap first posts an "explore_guide" event carrying a
 * numeric type code, then starts the target screen. Opening the screen itself posts code 0, and
 * the rows post codes 1 to 6 in layout order. The events go onto the common EventBus, so whichever
 * subscriber handles them is decoupled from this screen.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.EventBusUtil;

import java.io.Serializable;
import java.util.HashMap;

public class ToolsActivity extends PetstarActivity {
	public static void launch(Activity activity) {
		if(activity != null) {
			activity.startActivity(new Intent(activity, ToolsActivity.class));
		}
	}

	private TitleBar mTitleBar;
	private View mBreedWikiLayout;
	private View mDiseaseWikiLayout;
	private View mAgeConvertLayout;
	private View mWeightCheckingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools);

		// This runs in onCreate, so code 0 is posted again whenever the activity is recreated, for
		// example after a configuration change.
		setMobclickAgentEvent(0);

		initTitleBar();

		mBreedWikiLayout = findViewById(R.id.breed_wiki_layout);
		mBreedWikiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMobclickAgentEvent(1);
				BreedWikiChoiceRaceActivity.launch(getActivity());
			}
		});
		mDiseaseWikiLayout = findViewById(R.id.disease_wiki_layout);
		mDiseaseWikiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMobclickAgentEvent(2);
				DiseaseWikiChoiceRaceActivity.launch(getActivity());
			}
		});
		// This row and the training row keep no field. They open a fixed web address in the
		// generic web view instead of a dedicated activity.
		findViewById(R.id.check_disease_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMobclickAgentEvent(3);
				PublicWebViewActivity.launch(ToolsActivity.this,
						"http://www.petsite.example/examine/examine.jsp",
						"疾病自查");
			}
		});

		mAgeConvertLayout = findViewById(R.id.age_convert_layout);
		mAgeConvertLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMobclickAgentEvent(4);
				AgeConvertActivity.launch(getActivity());
			}
		});
		
		mWeightCheckingLayout = findViewById(R.id.weight_checking_layout);
		mWeightCheckingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMobclickAgentEvent(5);
				WeightManagerActivity.launch(getActivity());
			}
		});
		
		findViewById(R.id.train_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMobclickAgentEvent(6);
				PublicWebViewActivity.launch(getActivity(), "http://www.petsite.example/app/book/train/train.html", "宠物训练");
			}
		});
	}

	/**
	 * Wraps the code as the "type" parameter of a MobclickAgentEvent and posts it without waiting
	 * for any result.
	 */
	private void setMobclickAgentEvent(int code) {
		HashMap<String, String> params = new HashMap<>();
		// The int becomes a string by concatenation, so 3 becomes "3".
		params.put("type", "" + code);
		EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(getActivity(), "explore_guide", params));
	}

	/**
	 * Back arrow that finishes the screen, a fixed title, and a hidden right view.
	 */
	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView("养宠宝典");
		mTitleBar.setRightViewIsGone();
		mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	public enum LaunchMode implements Serializable {
		BreedWiki
	}
}
