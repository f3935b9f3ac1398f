package org.garvivik.index.aperture;

import de.dfki.inquisitor.text.DateParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.TriplePattern;
import org.ontoware.rdf2go.model.node.Literal;
import org.ontoware.rdf2go.model.node.Node;
import org.ontoware.rdf2go.model.node.Resource;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.Variable;
import org.ontoware.rdf2go.model.node.impl.DatatypeLiteralImpl;
import org.ontoware.rdf2go.vocabulary.RDF;
import org.semanticdesktop.aperture.accessor.DataObject;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.vocabulary.NFO;
import org.semanticdesktop.aperture.vocabulary.NIE;

public class RdfApertureUtilz {

	/**
	 * Cleans up annoying statements.<br>
	 * - Removes RDF-type statements <br>
	 * - Removes self-containing statements (subject == object) <br>
	 * - Removes object-model-uri statemets.<br>
	 * - Removes isPartOf recursive statements.
	 * 
	 * @param dataObject
	 */
	public static void clean(DataObject dataObject) {
		URI describedUri = dataObject.getMetadata().getDescribedUri();

		Model model = dataObject.getMetadata().getModel();
		// Statements are collected first and removed only after the iterator is closed, so the
		// model is never changed while it is being iterated.
		LinkedList<Statement> llStmts2Remove = new LinkedList<Statement>();
		ClosableIterator<Statement> closableIterator = model.iterator();

		while (closableIterator.hasNext()) {
			Statement statement = closableIterator.next();

			Resource subject = statement.getSubject();
			URI predicate = statement.getPredicate();
			Node object = statement.getObject();
			// A statement is dropped if any one of these holds: an rdf:type predicate, an isPartOf
			// predicate, a subject equal to its object, or an object pointing back at the
			// described URI.
			if (RDF.type.equals(predicate) // removes RDF-type
											// statements
					|| NIE.isPartOf.equals(predicate) // removes
														// recursive
														// statements
					|| subject.equals(object) // removes self references
					|| object.equals(describedUri) // removes
													// links of cycles
			)
				llStmts2Remove.add(statement);
		}
		closableIterator.close();

		for (Statement stmt2Remove : llStmts2Remove) {
			model.removeStatement(stmt2Remove);
		}
	}

	/**
	 * Resolves objects that are subject to other statements, i.e. flattens the
	 * layer structure to just one triple hop. i.e. lifts sub-sub branches one
	 * level up and down.
	 */
	public static void flattenSubContainerStatements(DataObject dataObject) {
		flattenSubContainerStatements(dataObject, new ArrayList<Statement>());
	}

	static void flattenSubContainerStatements(DataObject dataObject,
			List<Statement> formerStatementsWithComplexObject) {
		RDFContainer metadata = dataObject.getMetadata();
		Model model = metadata.getModel();

		// iterate over all statements with object beeing source of other
		// statements
		List<Statement> statementsWithComplexObject = getStatementsWithComplexObject(model);

		// Recursion ends when no statement has a non-literal object.
		if (statementsWithComplexObject.isEmpty()) {
			return; // this data object has only flat statements, no more to do
		}

		// were the same objects found?
		if (statementsWithComplexObject
				.containsAll(formerStatementsWithComplexObject)
				&& formerStatementsWithComplexObject
						.containsAll(statementsWithComplexObject)) {
			return;
		}

		// These children were already lifted into a parent statement and removed from the model,
		// so they must not be processed again.
		HashSet<Statement> hsAlreadyRemoved = new HashSet<Statement>();
		for (Statement stmtWithComplexObject : statementsWithComplexObject) {
			// Only statements whose subject is not the object of any other statement are flattened
			// in this round, so each pass works from the top layer down.
			if (hsAlreadyRemoved.contains(stmtWithComplexObject)
					|| isStillReferenced(stmtWithComplexObject, model)) {
				continue;
			}

			TriplePattern objectAsSubjectPattern = model.createTriplePattern(
					stmtWithComplexObject.getObject().asResource(),
					Variable.ANY, Variable.ANY);
			LinkedList<Statement> llNewStatements = new LinkedList<Statement>();
			LinkedList<Statement> llChildStatements = new LinkedList<Statement>();
			ClosableIterator<Statement> itObjectAsSubjectStatements = model
					.findStatements(objectAsSubjectPattern);

			while (itObjectAsSubjectStatements.hasNext()) {
				// found a statement with a statement's object as subject
				Statement stmtObjectAsSubject = itObjectAsSubjectStatements
						.next();

				// For example, (doc, p, x) plus (x, q, "v") becomes (doc, p, "v"). The child's
				// predicate q is not kept.
				Statement newStatement = model.createStatement(
						stmtWithComplexObject.getSubject(),
						stmtWithComplexObject.getPredicate(),
						stmtObjectAsSubject.getObject());
				llNewStatements.add(newStatement);

				// remove childs
				llChildStatements.add(stmtObjectAsSubject);
				hsAlreadyRemoved.add(stmtObjectAsSubject);
			}
			itObjectAsSubjectStatements.close();

			for (Statement newStmt : llNewStatements) {
				model.addStatement(newStmt);
			}
			for (Statement childStmt : llChildStatements) {
				model.removeStatement(childStmt);
			}

			// remove original statement (it alone does not any more point to
			// further p->o -pairs on another layer); one whose object has no
			// statements of its own lifted nothing and stays
			if (!llNewStatements.isEmpty())
				model.removeStatement(stmtWithComplexObject);
		}

		// are there statements left with statement subject == other statements
		// object?
		if (isStillOneSubjectReferenced(dataObject)) {
			// This round's list is passed on so that the next call can detect a round that made no
			// progress.
			flattenSubContainerStatements(dataObject,
					statementsWithComplexObject);
		}
	}

	/**
	 * Every statement whose object is not a literal counts as complex, including statements whose
	 * object URI has no statements of its own.
	 */
	static List<Statement> getStatementsWithComplexObject(Model model) {
		ClosableIterator<Statement> closableIterator = model.iterator();
		ArrayList<Statement> llStatements = new ArrayList<Statement>();

		while (closableIterator.hasNext()) {
			Statement statement = closableIterator.next();
			Node objectNode = statement.getObject();
			if (objectNode instanceof Literal) {
				continue;
			}

			llStatements.add(statement);
		}
		closableIterator.close();

		return llStatements;
	}

	/**
	 * Checks whether the data object describes a folder. Can be true if hasPart statements exist, or the
	 * type NFO.Folder exists.
	 */
	public static boolean isFolder(DataObject dataObject) {
		URI describedUri = dataObject.getMetadata().getDescribedUri();
		Model model = dataObject.getMetadata().getModel();

		// Both iterators are closed in finally, including on the early returns.
		ClosableIterator<Statement> itTypeStatements = null;
		ClosableIterator<Statement> itHasPartStatements = null;

		try {
			// the generic check for type
			TriplePattern objectAsSubjectPattern = model.createTriplePattern( //
					describedUri.asResource(), RDF.type, NFO.Folder
							.asResource());
			itTypeStatements = model.findStatements(objectAsSubjectPattern);

			if (itTypeStatements.hasNext()) {
				// is set, all fine
				return true;
			}

			// the check for contained parts
			objectAsSubjectPattern = model.createTriplePattern( //
					describedUri.asResource(), NIE.hasPart, Variable.ANY);
			itHasPartStatements = model.findStatements(objectAsSubjectPattern);

			if (itHasPartStatements.hasNext()) {
				return true;
			}

			return false;
		} finally {
			if (itTypeStatements != null) {
				itTypeStatements.close();
			}
			if (itHasPartStatements != null) {
				itHasPartStatements.close();
			}
		}
	}

	static boolean isStillOneSubjectReferenced(DataObject dataObject) {
		Model model = dataObject.getMetadata().getModel();
		ClosableIterator<Statement> closableIterator = null;
		try {
			closableIterator = model.iterator();

			while (closableIterator.hasNext()) {
				Statement statement = closableIterator.next();
				if (isStillReferenced(statement, model))
					return true;
			}
			return false;
		} finally {
			if (closableIterator != null) {
				closableIterator.close();
			}
		}
	}

	static boolean isStillReferenced(Statement stmt, Model model) {
		ClosableIterator<Statement> itObjectAsSubjectStatements = null;
		try {
			TriplePattern objectAsSubjectPattern = model.createTriplePattern(
					Variable.ANY, Variable.ANY, stmt.getSubject().asResource());
			itObjectAsSubjectStatements = model
					.findStatements(objectAsSubjectPattern);

			if (itObjectAsSubjectStatements.hasNext()) {
				return true;
			}

			return false;
		} finally {
			if (itObjectAsSubjectStatements != null) {
				itObjectAsSubjectStatements.close();
			}
		}
	}

	/**
	 * Resolves properties type and value of a statement object node.
	 * 
	 * @param objectNode
	 */
	public static String statementObject2String(Node objectNode) {
		String strObject;
		if (objectNode instanceof Literal) {
			// xsd:dateTime literals become Lucene DateTools strings at millisecond resolution, for
			// example yyyyMMddHHmmssSSS, which sort in time order.
			if (objectNode instanceof DatatypeLiteralImpl
					&& ((DatatypeLiteralImpl) objectNode).getDatatype()
							.toString().equals(
									"http://www.w3.org/2001/XMLSchema#dateTime")) {
				String strOriginDate = objectNode.asDatatypeLiteral().getValue();
				Date parsedDate = DateParser.parseDateString(strOriginDate);
				strObject = DateTools.dateToString(parsedDate,
						DateTools.Resolution.MILLISECOND);
			} else {
				strObject = objectNode.asLiteral().getValue().toString();
			}
		} else {
			// Non-literal nodes such as URIs and blank nodes are turned into strings with
			// toString.
			strObject = objectNode.toString();
		}
		return strObject;
	}

}
