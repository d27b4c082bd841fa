/*
 * Mutable float pair for widget positions; the copy constructor gives an independent copy, and
 * GetLength returns the Euclidean length.
 */
package hu.zaldetra.photowarp2;

//************************************************************************
class Vector2D 
{
	float m_posX = 0;
	float m_posY = 0;

	Vector2D() {}
	Vector2D(float x, float y){	Set(x,y);}
	Vector2D(Vector2D pos){Set(pos.m_posX,pos.m_posY);}
	
	void Set(float x, float y)
	{
		m_posX = x;
		m_posY = y;
	}
	float GetLength()
	{
		return (float) Math.sqrt(m_posX*m_posX+m_posY*m_posY);
	}
}
