/*
 * Shows the staff linked to one person as a list and opens a detail screen when an entry is
 * tapped. newInstance stores the person id in the arguments and onCreate reads it back.
 * onViewCreated sets up RecyclerViewAdapterCRM with this fragment as its click listener, then
 * calls carregaFuncionarios. That method shows a progress bar, fetches data through
 * PessoaDao.getCRM on a background thread and posts one of three outcomes to the UI thread: the
 * filled list, a no-staff message or an error text.
 */
package br.com.norrivel.divalentini.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityCrmClienteDetalhes
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCRM
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Usuario

private const val ARG_ID_PESSOA = "idPessoa"

/**
 * A simple [Fragment] subclass.
 * Use the [FragmentCRM.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragmentCRM : Fragment(),
		RecyclerViewAdapterCRM.OnCRMClickListner  {

	/**
	 * Null only when the fragment has no arguments; getInt yields 0 when the key is missing, and
	 * the load also falls back to 0.
	 */
	private var paramIdPessoa: Int? = null
	private lateinit var adapter: RecyclerViewAdapterCRM

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		arguments?.let {
			paramIdPessoa = it.getInt(ARG_ID_PESSOA)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_crm, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

		adapter = RecyclerViewAdapterCRM(requireContext())
		adapter.onCRMClickListner = this
		requireView().findViewById<RecyclerView>(R.id.recyclerViewCRM).layoutManager = layoutManager
		requireView().findViewById<RecyclerView>(R.id.recyclerViewCRM).setHasFixedSize(true)
		requireView().findViewById<RecyclerView>(R.id.recyclerViewCRM).adapter = adapter

		carregaFuncionarios()
	}

	private fun carregaFuncionarios() {
		requireView().findViewById<TextView>(R.id.textViewFragCRM).visibility = View.GONE
		requireView().findViewById<RecyclerView>(R.id.recyclerViewCRM).visibility = View.GONE
		requireView().findViewById<ProgressBar>(R.id.progressBarFragCRM).visibility = View.VISIBLE

		// The DAO call runs off the main thread, and every UI change is posted back with
		// runOnUiThread. Each post first checks view, because the view may be gone by the time the
		// data arrives.
		Thread {
			try {
				requireContext().getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
				// requireContext throws if the fragment is detached by now; the catch then finds
				// activity null and posts nothing.
				val retorno: TranslateMessage? = PessoaDao.getCRM(requireContext(), paramIdPessoa ?: 0)

				// Only a non-null result with codigo 0 counts as success. Otherwise the result's
				// mensagem is shown, or empty text when retorno is null.
				if (retorno != null && retorno.codigo == 0) {
					// The payload is read by position: indices 0 to 5 are the user lists in the
					// order passed to atualizaLista, and index 6 is the String passed as
					// responsavel. An entry of another type becomes an empty list or empty string,
					// and a shorter payload throws into the catch below.
					val listaFinal = retorno.obj as ArrayList<*>

					val compradores = listaFinal[0] as? ArrayList<Usuario> ?: ArrayList()
					val vendedores = listaFinal[1] as? ArrayList<Usuario> ?: ArrayList()
					val marketeiros = listaFinal[2] as? ArrayList<Usuario> ?: ArrayList()
					val vitrinistas = listaFinal[3] as? ArrayList<Usuario> ?: ArrayList()
					val financeiros = listaFinal[4] as? ArrayList<Usuario> ?: ArrayList()
					val lojistas = listaFinal[5] as? ArrayList<Usuario> ?: ArrayList()
					val responsavel = listaFinal[6] as? String ?: ""

					// Six empty lists count as no staff even if a responsavel string came back, so
					// the list stays hidden.
					if (compradores.isEmpty() && vendedores.isEmpty() && marketeiros.isEmpty() && vitrinistas.isEmpty() && financeiros.isEmpty() && lojistas.isEmpty()) {
						activity?.runOnUiThread {
							if (view == null) return@runOnUiThread
							requireView().findViewById<TextView>(R.id.textViewFragCRM).setText(R.string.nenhum_funcionario_encontrado)
							requireView().findViewById<TextView>(R.id.textViewFragCRM).visibility = View.VISIBLE
							requireView().findViewById<ProgressBar>(R.id.progressBarFragCRM).visibility = View.GONE
						}
					} else {
						activity?.runOnUiThread {
							if (view == null) return@runOnUiThread
							adapter.atualizaLista(compradores, vendedores, marketeiros, vitrinistas, financeiros, lojistas, responsavel)
							requireView().findViewById<RecyclerView>(R.id.recyclerViewCRM).visibility = View.VISIBLE
							requireView().findViewById<ProgressBar>(R.id.progressBarFragCRM).visibility = View.GONE
						}
					}
				} else {
					activity?.runOnUiThread {
						if (view == null) return@runOnUiThread
						requireView().findViewById<TextView>(R.id.textViewFragCRM).text = retorno?.mensagem
						requireView().findViewById<TextView>(R.id.textViewFragCRM).visibility = View.VISIBLE
						requireView().findViewById<ProgressBar>(R.id.progressBarFragCRM).visibility = View.GONE
					}
				}
			} catch (e: Exception) {
				// Any failure, including an index error on the payload, shows the exception's
				// localized message in place of the list.
				e.printStackTrace()

				activity?.runOnUiThread {
					if (view == null) return@runOnUiThread
					requireView().findViewById<TextView>(R.id.textViewFragCRM).text = e.localizedMessage
					requireView().findViewById<TextView>(R.id.textViewFragCRM).visibility = View.VISIBLE
					requireView().findViewById<ProgressBar>(R.id.progressBarFragCRM).visibility = View.GONE
				}
			}
		}.start()
	}

	/**
	 * Opens the detail screen for the tapped user, passing its id as the id_user extra.
	 */
	override fun onClickItemCRM(u: Usuario) {
		val intent = Intent(requireContext(), ActivityCrmClienteDetalhes::class.java)
		intent.putExtra("id_user", u.id)
		startActivity(intent)
	}

	companion object {
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @return A new instance of fragment FragmentCRM.
		 */
		fun newInstance(paramIdPessoa: Int) =
				FragmentCRM().apply {
					// Keeps the id in the arguments so onCreate can read it again when the
					// fragment is recreated.
					arguments = Bundle().apply {
						putInt(ARG_ID_PESSOA, paramIdPessoa)
					}
				}
	}
}
