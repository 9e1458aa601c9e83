/*
 * Shows the current lesson's characters in a six-column grid and opens WordActivity for the tapped
 * one. onCreateView reads the stored user id and lesson orders, then loads the course words and
 * title before building the adapter. Each onResume, BaseFragment fetches the learn record, and
 * updateLearnRecordInfo passes it to the adapter as a map keyed by word. The adapter reports taps
 * back through onItemClick with a position into the same list.
 */
package com.garmelio.learnchinese.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.activities.WordActivity
import com.garmelio.learnchinese.adapters.ItemClickListener
import com.garmelio.learnchinese.adapters.WordAdapter
import com.garmelio.learnchinese.entities.OneWord
import com.garmelio.learnchinese.entities.WordRecord
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils

class WordFragment : BaseFragment(), ItemClickListener {

    companion object{
        const val TAG = "WordFragment"
    }

    private lateinit var rvWords: RecyclerView
    private lateinit var tvTitleName: TextView
    private lateinit var characterAdapter: WordAdapter
    private var wordsData: List<OneWord> = emptyList()
    private var titleName: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_word, container, false)
        rvWords = view.findViewById(R.id.rvWords)
        tvTitleName = view.findViewById(com.garmelio.mlearnchinese.R.id.tvTitle)
        initData()
        initView()
        return view
    }

    private fun initData() {
        spUtils = SPUtils.getInstance(context!!.applicationContext)
        openId = spUtils.getString("openId")
        // Missing preferences fall back to "1", which BaseFragment later turns into the number 1
        // for the fetch.
        superOrder = spUtils.getString("superOrder", "1")
        order = spUtils.getString("order", "1")
        // A null result leaves wordsData empty and titleName blank, so the grid and title show
        // nothing.
        val courseData = DataBusUtils.getCourseData(superOrder, order)
        println("courseData:$courseData")
        courseData?.let {
            wordsData = it.words
            // A local title "T" with the English title "E" gives "T(E)".
            titleName = "${it.localeTitle}(${it.localeTitleEnglish})"
        }

    }

    private fun initView() {
        // Six items per row, so 14 words fill rows of 6, 6 and 2.
        val gridLayoutManager = GridLayoutManager(activity, 6)
        rvWords.layoutManager = gridLayoutManager
        // This fragment is passed as the click listener, so taps reach onItemClick.
        characterAdapter = WordAdapter(wordsData, this)
        rvWords.adapter = characterAdapter
        tvTitleName.text = titleName
    }

    override fun updateLearnRecordInfo() {
        val recordMap: HashMap<String, WordRecord> = HashMap()
        // Duplicate words keep the last record. A null record or null word list leaves the map
        // empty, and it is still handed to the adapter.
        learnRecord?.words?.forEach { record ->
            recordMap[record.word] = record
        }

        characterAdapter.updateLearnRecord(recordMap)
    }

    /**
     * WordAdapter calls this through ItemClickListener, passing the tapped position.
     */
    override fun onItemClick(position: Int) {
        activity?.let {
            it.applicationContext?.let {
                // Only the first tap reads true; that tap stores false, and the flag is shared
                // with PhraseFragment.
                isFirst = spUtils.getBoolean("isFirstWord")
                if (isFirst) {
                    spUtils.putBoolean("isFirstWord", false)
                }
            }
        }

        val intent = Intent(activity, WordActivity::class.java)
        // The position indexes wordsData, the same list that backs the adapter.
        val word = wordsData[position]
        val bundle = Bundle()
        // The word is put under the key "word", and the start goes through BaseFragment's animated
        // startActivity.
        bundle.putParcelable("word", word)
        intent.putExtras(bundle)
        startActivity(intent)
    }

}
