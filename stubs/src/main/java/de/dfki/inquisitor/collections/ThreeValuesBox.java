// Stand-in for de.dfki.inquisitor (not served): a box holding three values of possibly different types.
package de.dfki.inquisitor.collections;

import java.io.Serializable;

public class ThreeValuesBox<A, B, C> implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected A m_first;

	protected B m_second;

	protected C m_third;



	public ThreeValuesBox(A first, B second, C third)
	{
		m_first = first;
		m_second = second;
		m_third = third;
	}



	public A getFirst()
	{
		return m_first;
	}



	public B getSecond()
	{
		return m_second;
	}



	public C getThird()
	{
		return m_third;
	}



	@Override
	public String toString()
	{
		return "(" + m_first + ", " + m_second + ", " + m_third + ")";
	}
}
