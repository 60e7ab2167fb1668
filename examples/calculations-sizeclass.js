// the size class of a box by its length
sizeclass = length > 10 ? 'large' : 'small';
